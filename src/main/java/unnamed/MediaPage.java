/*
 * Shows an image and plays audio carried in a page's response body. onFinish skips a leading
 * zero-terminated string and then reads records. Each record is a zero-terminated MIME type, then
 * a zero-terminated decimal length, then that many bytes. PNG or JPEG records become the canvas
 * image, and audio records replace the current Player. The single player field is shared by
 * onFinish, onHide and playerUpdate, and each of them closes the player and sets the field to null
 * when done.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MediaPage extends MenuScreen implements PlayerListener {
    private ImageCanvas screen;
    private Player player = null;
    
    public MediaPage(BrowserTab browser, HttpResponse response) {
        super(browser, response);

        this.screen = new ImageCanvas();

        addMenuCommands();        
        screen.setCommandListener(this);
    }

    public Displayable getDisplayable() {
        return this.screen;
    }

    public boolean allowsSpacer() {
        return true;
    }
    
    /**
     * Hiding the page stops and releases any audio still playing.
     */
    public void onHide() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
    
    /**
     * Overridden to try to display any image in the body if 
     * there is one. 
     */
    public void onFinish() {
        super.onFinish();

        byte[] data = response.getBody();

        // skip the leading null terminated string
        int recordsStart = 0;
        // Leaves recordsStart one past the first zero byte. For a body starting "abc\0" it ends at
        // 4, and with no zero byte at all it ends at data.length.
        for (; recordsStart < data.length; recordsStart++) {
            if (data[recordsStart] == 0) {
                recordsStart++;
                break;
            }
        }
        
        // This also returns when the first zero is the last byte, since no records follow it.
        if (recordsStart == data.length) {
            return;
        }

        try {
            for (int i = recordsStart; i < data.length;) {
                int start = i;
                // The scan steps past the terminator, so i ends one past the zero and i-start-1 is
                // the type's length. For "image/png\0" at start 0, i ends at 10, giving 9
                // characters.
                for (boolean done = false; !done && i < data.length;) {
                    if (data[i] == 0) {
                        done = true;
                    }

                    i++;
                }

                String type = new String(data, start, i-start-1);

                start = i;
                for (boolean done = false; !done && i < data.length;) {
                    if (data[i++] == 0) {
                        done = true;
                    }
                }

                // The same pattern reads the length text. A body like "1234\0" gives 1234, while
                // non-digit text throws NumberFormatException and ends parsing through the outer
                // catch.
                int length = Integer.parseInt(new String(data, start, i-start-1));

                // indexOf(...) == 0 is a prefix test, so a type with parameters after "image/jpeg"
                // still matches.
                if (type.indexOf("image/png") == 0 || type.indexOf("image/jpeg") == 0) {
                    // this bit of data is an image
                    try {
                        // A later image record replaces an earlier one. A decoding failure clears
                        // the image, but parsing continues with the next record.
                        screen.image = Image.createImage(data, i, length);
                    }
                    catch (Throwable ex) {
                        ex.printStackTrace();
                        screen.image = null;
                    }
                }
                else if (type.indexOf("audio/") == 0) {
                    // this bit of data is an audio file
                    try {
                        // Any earlier clip is closed first, so at most one player exists at a
                        // time.
                        if (player != null) {
                            player.close();
                            player = null;
                        }

                        // The record's type string is passed as the content type, and the stream
                        // covers exactly this record's bytes.
                        player = Manager.createPlayer(
                            new ByteArrayInputStream(data, i, length), type);

                        player.addPlayerListener(this);

                        player.start();
                    }
                    catch (Throwable ex) {
                        // ok, forget the sound, releasing a player that was created
                        if (player != null) {
                            player.close();
                            player = null;
                        }
                    }
                }
                
                // go on to the next bit of data
                i += length;
            }
        }
        catch (Throwable th) {
            // didn't work
            th.printStackTrace();
            // A bad length or a record running past the body stops all parsing. It clears the
            // image, and closes and drops the player.
            screen.image = null;
            if (player != null) {
                player.close();
                player = null;
            }
        }
    }
    
    public void playerUpdate(Player player, String event, Object eventData) {
        if (this.player != null) {
            // On device loss, error or stop, the field's player is closed and dropped, so a clip
            // that has finished releases its resources.
            if (event == PlayerListener.DEVICE_UNAVAILABLE
                || event == PlayerListener.ERROR 
                || event == PlayerListener.STOPPED) 
            {
                this.player.close();
                this.player = null;
            }
        }
    }
}
