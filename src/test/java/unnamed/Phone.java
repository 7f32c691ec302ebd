package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.norvofen.ui.Application;

/**
 * Test helper: the gateway stand-in of stubs/ as the phone's HTTP proxy, and the MIDlet started
 * in MicroEmulator's headless mode, driven through its display as a user does.
 */
public final class Phone {
    private static final List<String> stubLog = new ArrayList<String>();
    private static int stubPort;

    /** Starts the stand-in once per JVM and points the phone's HTTP proxy at it. */
    public static synchronized void stub() throws Exception {
        if (stubPort == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                stubPort = s.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            final Process p = new ProcessBuilder(java, "stubs/GatewayStub.java", String.valueOf(stubPort))
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    for (String line; (line = r.readLine()) != null;) {
                        synchronized (stubLog) {
                            stubLog.add(line);
                        }
                    }
                } catch (Exception e) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            long end = System.currentTimeMillis() + 60000;
            while (true) {
                try (Socket s = new Socket("127.0.0.1", stubPort)) {
                    break;
                } catch (Exception e) {
                    if (System.currentTimeMillis() > end) throw new AssertionError("stand-in did not start: " + stubLog());
                    Thread.sleep(200);
                }
            }
        }
        proxy(stubPort);
    }

    public static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public static String stubLog() {
        synchronized (stubLog) {
            return String.join("\n", stubLog);
        }
    }

    /** The stand-in's log lines that hold the text. */
    public static List<String> logLines(String part) {
        List<String> found = new ArrayList<String>();
        for (String line : stubLog().split("\n")) {
            if (line.contains(part)) found.add(line);
        }
        return found;
    }

    /** Starts the MIDlet anew; each "Name: value" becomes a JAD property. */
    public static Application start(String... properties) throws Exception {
        if (stubPort == 0) stub();
        final List<String> args = new ArrayList<String>();
        for (String a : new String[] {"--rms", "memory", "--appclassloader", "system", "com.norvofen.ui.Application"}) args.add(a);
        if (properties.length > 0) {
            File jad = File.createTempFile("waveline", ".jad");
            jad.deleteOnExit();
            try (FileWriter w = new FileWriter(jad)) {
                w.write("MIDlet-1: Waveline,,com.norvofen.ui.Application\nMIDlet-Name: Waveline\nMIDlet-Vendor: Norvofen\n");
                for (String p : properties) w.write(p + "\n");
            }
            args.add("--propertiesjad");
            args.add(jad.getPath());
        }
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        end(before);
        Headless.main(args.toArray(new String[0]));
        return (Application) waitUntil("the MIDlet starts", () -> {
            Object m = MIDletBridge.getCurrentMIDlet();
            return m != before && m instanceof Application ? m : null;
        });
    }

    /**
     * Ends a running Application as the platform does, but first lets its icon fetches and then
     * PageLoader's loads and callbacks run what is already queued, before MicroEmulator drops the
     * MIDlet's context (a phone starts each run in a new VM instead). A page that arrives
     * meanwhile may set its refresh timer again, so the tabs are paused once more and PageLoader
     * runs its queues again.
     */
    private static void end(MIDlet midlet) throws Exception {
        if (midlet instanceof Application) {
            Application app = (Application) midlet;
            if (app.getIconCache() != null) settle(app.getIconCache(), "timer", 1);
            Field session = Application.class.getDeclaredField("session");
            session.setAccessible(true);
            DocumentTabs tabs = (DocumentTabs) session.get(app);
            app.destroyApp(true);
            settle();
            if (tabs != null) tabs.pauseAll();
            settle();
            MIDletBridge.getMIDletAccess(app).destroyApp(true);
        } else {
            settle();
        }
    }

    /** Waits until PageLoader's timers have run what was queued before (loads wait its delayMs). */
    private static void settle() throws Exception {
        PageLoader loader = PageLoader.getInstance();
        Field delay = PageLoader.class.getDeclaredField("delayMs");
        delay.setAccessible(true);
        int afterLoads = delay.getInt(loader) + 1;
        settle(loader, "loadTimer", afterLoads);
        settle(loader, "imageTimer", afterLoads);
        settle(loader, "callbackTimer", 1);
    }

    /** Waits until the owner's timer has run the tasks due before a task scheduled now with this delay. */
    private static void settle(Object owner, String name, long delay) throws Exception {
        Field timer = owner.getClass().getDeclaredField(name);
        timer.setAccessible(true);
        final AtomicBoolean ran = new AtomicBoolean();
        ((Timer) timer.get(owner)).schedule(new TimerTask() {
            public void run() {
                ran.set(true);
            }
        }, delay);
        waitUntil(owner.getClass().getSimpleName() + "'s " + name + " to run what was queued", ran::get);
    }

    public static Application app() {
        return (Application) MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public interface Probe {
        Object get() throws Exception;
    }

    /** Polls until the probe gives a non-null value (20 s at most). */
    public static Object waitUntil(String what, Probe probe) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Object value;
            try {
                value = probe.get();
            } catch (RuntimeException e) {
                value = null;
            }
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) {
                Displayable d = current();
                throw new AssertionError("waited for " + what + "; showing " + (d == null ? null : d.getClass().getSimpleName() + " '" + d.getTitle() + "' " + text(d)) + "\nstand-in:\n" + stubLog());
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the current screen is of the type and passes the test. */
    @SuppressWarnings("unchecked")
    public static <T extends Displayable> T await(final Class<T> type, final Predicate<T> test) throws Exception {
        return (T) waitUntil(type.getSimpleName(), () -> {
            Displayable d = current();
            return type.isInstance(d) && test.test((T) d) ? d : null;
        });
    }

    public static <T extends Displayable> T await(Class<T> type) throws Exception {
        return await(type, d -> true);
    }

    /** Waits for a screen whose title starts with the text. */
    public static Displayable awaitTitle(final String title) throws Exception {
        return await(Displayable.class, d -> d.getTitle() != null && d.getTitle().startsWith(title));
    }

    /** Waits for a screen whose text holds the given text. */
    public static Displayable awaitText(final String text) throws Exception {
        return await(Displayable.class, d -> text(d).contains(text));
    }

    @SuppressWarnings("unchecked")
    public static List<Command> commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return new ArrayList<Command>((Vector<Command>) m.invoke(d));
    }

    public static Command findCommand(Displayable d, String label) throws Exception {
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) return c;
        }
        return null;
    }

    /** Chooses the command with this label on the current screen, waiting for it to appear. */
    public static void command(final String label) throws Exception {
        final Displayable d = (Displayable) waitUntil("command " + label, () -> findCommand(current(), label) != null ? current() : null);
        display().commandAction(findCommand(d, label), d);
    }

    /** Presses and releases a key given as a game action (Canvas.UP, Canvas.FIRE ...). */
    public static void key(int gameAction) {
        int code = ((Canvas) current()).getKeyCode(gameAction);
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Moves to the list entry whose text starts with this and chooses it with the fire key. */
    public static void choose(final String entry) throws Exception {
        final ChoiceList list = (ChoiceList) waitUntil("entry " + entry, () -> {
            Displayable d = current();
            if (!(d instanceof ChoiceList)) return null;
            for (int i = 0; i < ((ChoiceList) d).size(); i++) {
                if (((ChoiceList) d).getItemText(i).startsWith(entry)) return d;
            }
            return null;
        });
        int target = 0;
        while (!list.getItemText(target).startsWith(entry)) target++;
        while (list.getSelectedIndex() != target) {
            final int before = list.getSelectedIndex();
            key(before < target ? Canvas.DOWN : Canvas.UP);
            waitUntil("the focus to move", () -> list.getSelectedIndex() != before);
        }
        key(Canvas.FIRE);
    }

    /** Fills the text fields of the current form in order. */
    public static void fill(String... values) {
        Form form = (Form) current();
        int field = 0;
        for (int i = 0; i < form.size() && field < values.length; i++) {
            if (form.get(i) instanceof TextField) ((TextField) form.get(i)).setString(values[field++]);
        }
    }

    /** The text a screen shows: its form strings, list entries or message. */
    public static String text(Displayable d) {
        StringBuilder sb = new StringBuilder();
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                if (f.get(i) instanceof javax.microedition.lcdui.StringItem) sb.append(((javax.microedition.lcdui.StringItem) f.get(i)).getText()).append('\n');
            }
        } else if (d instanceof UiCanvas && ((UiCanvas) d).scrollPane != null) {
            ChoiceBase pane = ((UiCanvas) d).scrollPane;
            for (int i = 0; i < pane.size(); i++) {
                Object item = pane.get(i);
                if (item instanceof TextItem) sb.append(((TextItem) item).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    /** Stores a user's credentials as a signed-in phone keeps them (read when the splash ends). */
    public static void remember(String user, String password) {
        SettingsStore settings = new SettingsStore();
        settings.setUser(user);
        settings.setPassword(password);
        settings.close();
    }

    /** Signs up a new user through the New user screen and waits for the home page. */
    public static ImageItem signUp(String user, String password, String... properties) throws Exception {
        start(properties);
        choose("New user");
        awaitTitle("New user");
        fill(user, password, password);
        command("Sign in");
        return home();
    }

    private static int users;

    /** Signs up a user of a new name; the stand-in keeps its accounts for the whole run. */
    public static String newUser(String... properties) throws Exception {
        String user = "user" + (++users) + "x" + (System.nanoTime() % 10000);
        signUp(user, "pw", properties);
        return user;
    }

    /**
     * A server that takes connections and drops them after a while: with a head, it first sends a
     * 200 response's headers and a tenth of its body, so a load shows progress and then stalls.
     */
    public static int silentServer(final int holdMs, final boolean head) throws Exception {
        final ServerSocket server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    final Socket held = server.accept();
                    if (head) {
                        held.getOutputStream().write(("HTTP/1.1 200 OK\r\nNorvofen-HTTP-Status: 200\r\nContent-Type: text/html\r\n"
                                + "Content-Length: 1000\r\n\r\n" + new String(new char[100]).replace('\0', ' ')).getBytes("ISO-8859-1"));
                        held.getOutputStream().flush();
                    }
                    new java.util.Timer(true).schedule(new java.util.TimerTask() {
                        public void run() {
                            try {
                                held.close();
                            } catch (Exception e) {
                            }
                        }
                    }, holdMs);
                }
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /** Waits for the session's home page. */
    public static ImageItem home() throws Exception {
        return await(ImageItem.class, d -> d.getTitle() != null && d.getTitle().startsWith("Hi "));
    }
}
