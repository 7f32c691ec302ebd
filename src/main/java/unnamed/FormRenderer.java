package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * FormRenderer models a text form with a TextBox.
 * text form pages correspond to the theme "spot-textform".
 *
 */
public final class FormRenderer extends PageView {

    /**
     * The displayable LCDUI TextBox.
     */
    private TextBox textBox;

    /**
     * Paragraph nesting depth.
     */
    private int paragraphDepth;

    /**
     * <form> tag nesting depth.
     */
    private int formDepth;

    /**
     * <textarea> tag nesting depth.
     */
    private int textareaDepth;

    /**
     * Whether a textarea has been started.
     */
    private boolean inTextarea;

    /**
     * Buffer used to contain the possible title of the page,
     * until the closing paragraph tag is reached.
     */
    private StringBuffer titleBuffer;

    /**
     * Buffer used to contain the text of the first textarea,
     * for use in the TextBox.
     */
    private StringBuffer textBuffer;

    /**
     * The action URL of the form.
     */
    private String formAction;

    /**
     * The name of the field in which to put the user's text.
     */
    private String fieldName;

    /**
     * Values of hidden fields that will be sent.
     */
    private QueryBuilder hiddenFields;

    /**
     * Types of every button that may be pressed to submit or reset the form.
     */
    private Vector buttonTypes;

    /**
     * Names of every button that may be pressed.
     */
    private Vector buttonNames;

    /**
     * Values of every button that may be pressed, shown as the button text.
     */
    private Vector buttonValues;

    /**
     * Commands for every button that may be pressed.
     */
    private Vector buttonCommands;

    /**
     * Constructor
     */
    public FormRenderer(Tab tab) {
        super(tab);
        textBox = new TextBox(tab.title, "", 1024, TextField.ANY);
        addMenuCommands();
        textBox.setCommandListener(this);
        formDepth = 0;
        paragraphDepth = 0;
        textareaDepth = 0;
        inTextarea = false;
        titleBuffer = new StringBuffer();
        textBuffer = new StringBuffer();
        formAction = null;
        fieldName = null;
        hiddenFields = new QueryBuilder();
        buttonTypes = new Vector();
        buttonNames = new Vector();
        buttonValues = new Vector();
        buttonCommands = new Vector();
    }

    /**
     * The title is taken from the form text instead.
     */
    public final void setTitle(String title) {
    }

    public final Displayable getDisplayable() {
        return textBox;
    }

    public final boolean isDummyEnabled() {
        if (buttonCommands.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void commandAction(Command c, Displayable s) {
        super.commandAction(c, s);
        int i = buttonCommands.indexOf(c);
        if (i == -1) {
            return;
        }
        String type = (String) buttonTypes.elementAt(i);
        if (type.compareTo("reset") == 0) {
            textBox.setString(textBuffer.toString());
        } else if (type.compareTo("submit") == 0 && fieldName != null && formAction != null) {
            try {
                QueryBuilder query = new QueryBuilder(hiddenFields);
                String buttonName = (String) buttonNames.elementAt(i);
                String buttonValue = (String) buttonValues.elementAt(i);
                if (buttonName.length() > 0) {
                    query.addParam(buttonName, buttonValue);
                }
                String fieldValue = textBox.getString();
                query.addParam(fieldName, fieldValue);
                Url baseUrl = tab.browser.current.url;
                Url actionUrl = new Url(formAction + "?" + query.build());
                tab.load(Url.resolve(baseUrl, actionUrl));
            } catch (MalformedUrlException ex) {
            }
        }
    }

    public final void endDocument() {
        super.endDocument();

        /* Set the title of the TextBox */
        textBox.setTitle(titleBuffer.toString());
        titleBuffer = null;

        /* Set the text of the TextBox */
        textBox.setString(textBuffer.toString());
    }

    public final void startElement(String tag, TagAttributes attrs) {
        super.startElement(tag, attrs);
        if (this.isInsideDiv()) {
            return;
        }
        if (tag.compareTo("form") == 0) {
            formDepth += 1;
            formAction = attrs.getAttribute("action");

        } else if (formDepth > 0) {
            if (tag.compareTo("p") == 0) {
                paragraphDepth++;
                if (!inTextarea) {
                    titleBuffer.setLength(0);
                }
            } else if (tag.compareTo("textarea") == 0) {
                inTextarea = true;
                textareaDepth++;
                fieldName = attrs.getAttribute("name");
                String klass = attrs.getAttribute("class");
                if (klass != null && klass.compareTo("numeric") == 0) {
                    textBox.setConstraints(TextField.NUMERIC);
                }

            } else if (tag.compareTo("input") == 0) {
                String type = attrs.getAttribute("type");
                if (type.compareTo("submit") == 0 || type.compareTo("reset") == 0) {
                    if (buttonTypes.size() < 10) { /* at most 10 buttons get commands */
                        String name = attrs.getAttribute("name");
                        String value = attrs.getAttribute("value");
                        Command cmd = new Command(value, (buttonTypes.size() == 0) ? Command.OK : Command.SCREEN, 0);
                        buttonTypes.addElement(type);
                        buttonNames.addElement(name);
                        buttonValues.addElement(value);
                        buttonCommands.addElement(cmd);
                        textBox.addCommand(cmd);

                    }
                } else if (type.compareTo("hidden") == 0) {
                    String name = attrs.getAttribute("name");
                    if (name.length() > 0) {
                        String value = attrs.getAttribute("value");
                        hiddenFields.addParam(name, value);
                    }
                }
            }
        }
    }

    public final void endElement(String tag) {
        super.endElement(tag);
        if (this.isInsideDiv()) {
            return;
        }
        if (tag.compareTo("form") == 0) {
            formDepth -= 1;

        } else if (formDepth > 0) {
            if (tag.compareTo("p") == 0) {
                paragraphDepth -= 1;
                if (textareaDepth > 0) {
                    textBuffer.append("\n");
                }
            } else if (tag.compareTo("textarea") == 0) {
                textareaDepth -= 1;
            }
        }
    }

    public final void characters(String s) {
        super.characters(s);
        if (this.isInsideDiv()) {
            return;
        }
        if (formDepth > 0) {
            if (paragraphDepth > 0 && !inTextarea) {
                TextUtils.appendCollapsed(titleBuffer, s, 50);
            } else if (textareaDepth > 0) {
                TextUtils.appendCollapsed(textBuffer, s, 1024);
            }
        }
    }
}
