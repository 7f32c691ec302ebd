/*
 * Turns a page's markup into a form with a single text box. As parse callbacks arrive, the text of
 * the last paragraph before the first textarea becomes the box title and the textarea text becomes
 * its contents. Submit and reset inputs become commands, and hidden inputs become query
 * parameters. onFinish loads the collected text into the box once parsing ends. A submit command
 * joins the hidden fields, the pressed button and the edited text into a query on the form action,
 * then loads the resolved URL in the tab.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class FormPage extends MenuScreen {
   private TextBox textBox;
   /**
    * Shown in place of the text box whenever set.
    */
   private ChoiceList overlay;
   /**
    * Count of open form elements; tags and text count toward the form only while this is positive.
    */
   private int formDepth;
   private int paragraphDepth;
   private int textareaDepth;
   /**
    * Set by the first textarea and not cleared by its end tag, so paragraphs that follow no longer
    * reset or extend the title text.
    */
   private boolean inTextarea;
   /**
    * Title text, collected from paragraphs outside a textarea and dropped in onFinish.
    */
   private StringBuffer paragraphText;
   /**
    * Textarea contents, which is also what reset restores the box to.
    */
   private StringBuffer formValue;
   /**
    * Action of the most recently opened form; null until one is seen.
    */
   private String action;
   /**
    * Name sent with the box's text; null until a textarea is seen, and while null no submit
    * happens.
    */
   private String textareaName;
   /**
    * Name and value of each hidden input with a non-empty name, in document order.
    */
   private QueryBuilder hiddenFields;
   /**
    * Parallel lists of at most 10 entries, appended together so one index gives a button's type
    * (submit or reset), name, value and the Command shown for it.
    */
   private Vector inputTypes;
   private Vector inputNames;
   private Vector inputValues;
   private Vector submitCommands;

   public FormPage(BrowserTab browser, HttpResponse response) {
      super(browser, response);
      // The title is the tab's URL until onFinish replaces it; 1024 matches the limit passed when
      // collecting textarea text.
      this.textBox = new TextBox(browser.getUrl(), "", 1024, TextField.ANY);
      this.addMenuCommands();
      this.textBox.setCommandListener(this);
      this.formDepth = 0;
      this.paragraphDepth = 0;
      this.textareaDepth = 0;
      this.inTextarea = false;
      this.paragraphText = new StringBuffer();
      this.formValue = new StringBuffer();
      this.action = null;
      this.textareaName = null;
      this.hiddenFields = new QueryBuilder();
      this.inputTypes = new Vector();
      this.inputNames = new Vector();
      this.inputValues = new Vector();
      this.submitCommands = new Vector();
   }

   public Displayable getDisplayable() {
      return (Displayable)(this.overlay != null ? this.overlay : this.textBox);
   }

   public boolean allowsSpacer() {
      // True only when the form produced no submit or reset commands.
      return this.submitCommands.size() == 0;
   }

   public void commandAction(Command command, Displayable displayable) {
      super.commandAction(command, displayable);
      // Commands this form did not create give -1 and are left to the superclass call above.
      int index = this.submitCommands.indexOf(command);
      if (index != -1) {
         String type = (String)this.inputTypes.elementAt(index);
         // Reset discards edits by restoring the text collected from the markup.
         if (type.compareTo("reset") == 0) {
            this.textBox.setString(this.formValue.toString());
         } else if (type.compareTo("submit") == 0 && this.textareaName != null && this.action != null) {
            // Submit goes ahead only when both a textarea name and a form action were seen;
            // otherwise the command does nothing.
            this.submitForm(this.action, index);
         }
      }

   }

   public synchronized void submitForm(String action, int index) {
      try {
         // Parameters are appended in this order: hidden fields, then the pressed button if it has
         // a name, then the textarea. For example, hidden sid, button go and textarea msg are
         // appended as sid, go, msg.
         QueryBuilder query = new QueryBuilder(this.hiddenFields);
         String name = (String)this.inputNames.elementAt(index);
         String value = (String)this.inputValues.elementAt(index);
         // A button with an empty name adds nothing, so only the hidden fields and the text are
         // sent.
         if (name.length() > 0) {
            query.appendParam(name, value);
         }

         String textareaValue = this.textBox.getString();
         query.appendParam(this.textareaName, textareaValue);
         Url base = this.response.getUrl();
         Url actionUrl = new Url(query.withQuery(action));
         // The action is resolved against the current URL; a InvalidUrlException abandons the submit.
         this.tab.loadUrl(Url.resolve(base, actionUrl), null, false, this.useCache);
      }
      catch (InvalidUrlException ex) {
      }

   }

   public void onFinish() {
      super.onFinish();
      // The title comes from the last paragraph opened before the first textarea; the buffer is
      // then dropped.
      this.textBox.setTitle(this.paragraphText.toString());
      this.paragraphText = null;
      this.textBox.setString(this.formValue.toString());
   }

   public void onStartTag(String tag, AttributeReader attributes) {
      // Tags for which isInMenu reports true get only the superclass handling.
      super.onStartTag(tag, attributes);
      if (!this.isInMenu()) {
         String typeName;
         if (tag.compareTo("form") == 0) {
            // Each form opening replaces the action, so the last opened form's action is the one
            // used.
            ++this.formDepth;
            this.action = attributes.getAttribute("action");
         } else if (this.formDepth > 0) {
            if (tag.compareTo("p") == 0) {
               ++this.paragraphDepth;
               // Paragraphs after the first textarea do not reset the title text.
               if (!this.inTextarea) {
                  this.paragraphText.setLength(0);
               }
            } else if (tag.compareTo("textarea") == 0) {
               this.inTextarea = true;
               ++this.textareaDepth;
               // Every textarea shares the one box; the last name read is the one submitted.
               this.textareaName = attributes.getAttribute("name");
               // A class value outside the listed ones leaves the box's constraints as they were.
               typeName = attributes.getAttribute("class");
               if (typeName != null) {
                  if (typeName.compareTo("numeric") == 0) {
                     this.textBox.setConstraints(TextField.NUMERIC);
                  } else if (typeName.compareTo("password") == 0) {
                     this.textBox.setConstraints(TextField.PASSWORD);
                  } else if (typeName.compareTo("email") == 0) {
                     this.textBox.setConstraints(TextField.EMAILADDR);
                  } else if (typeName.compareTo("decimal") == 0) {
                     this.textBox.setConstraints(TextField.DECIMAL);
                  } else if (typeName.compareTo("uneditable") == 0) {
                     this.textBox.setConstraints(TextField.UNEDITABLE);
                  } else if (typeName.compareTo("url") == 0) {
                     this.textBox.setConstraints(TextField.URL);
                  } else if (typeName.compareTo("phonenumber") == 0) {
                     this.textBox.setConstraints(TextField.PHONENUMBER);
                  }
               }
            } else if (tag.compareTo("input") == 0) {
               typeName = attributes.getAttribute("type");
               // Inputs other than submit, reset and hidden are ignored.
               if (typeName.compareTo("submit") != 0 && typeName.compareTo("reset") != 0) {
                  if (typeName.compareTo("hidden") == 0) {
                     String name = attributes.getAttribute("name");
                     if (name.length() > 0) {
                        String value = attributes.getAttribute("value");
                        this.hiddenFields.appendParam(name, value);
                     }
                  }
               } else if (this.inputTypes.size() < 10) {
                  // Only the first 10 submit or reset buttons become commands; later ones are
                  // dropped.
                  String name = attributes.getAttribute("name");
                  String value = attributes.getAttribute("value");
                  // The button's value is its label. The first button becomes an OK command and
                  // later ones SCREEN commands, all with priority 0.
                  Command command = new Command(value, this.inputTypes.size() == 0 ? Command.OK : Command.SCREEN, 0);
                  this.inputTypes.addElement(typeName);
                  this.inputNames.addElement(name);
                  this.inputValues.addElement(value);
                  this.submitCommands.addElement(command);
                  this.textBox.addCommand(command);
               }
            }
         }
      }

   }

   public void onEndTag(String tag) {
      super.onEndTag(tag);
      if (!this.isInMenu()) {
         if (tag.compareTo("form") == 0) {
            --this.formDepth;
         } else if (this.formDepth > 0) {
            if (tag.compareTo("p") == 0) {
               --this.paragraphDepth;
               // A paragraph closing inside a textarea ends a line of its text.
               if (this.textareaDepth > 0) {
                  this.formValue.append("\n");
               }
            } else if (tag.compareTo("textarea") == 0) {
               --this.textareaDepth;
            }
         }
      }

   }

   public void onText(String text) {
      super.onText(text);
      if (!this.isInMenu() && this.formDepth > 0) {
         // Paragraph text outside a textarea feeds the title, with 50 passed as the limit. Any
         // other text inside a textarea, including its paragraphs, feeds the box contents with
         // 1024.
         if (this.paragraphDepth > 0 && !this.inTextarea) {
            TextUtils.appendCollapsed(this.paragraphText, text, 50);
         } else if (this.textareaDepth > 0) {
            TextUtils.appendCollapsed(this.formValue, text, 1024);
         }
      }

   }
}
