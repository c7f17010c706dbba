/*
 * Ant task that logs one message set by attribute or nested text, then logs the msg value of each
 * nested message element, in the order they were created.
 */
import java.util.Vector;

import org.apache.tools.ant.Task;

public class HelloWorld extends Task {

    private String message;
    private Vector<Message> messages = new Vector<>();

    // ant 内置类型
    public void setMessage (String message) {
        this.message = message;
    }

    public void addText(String s){
        // Property references are expanded before storing, and this replaces any message set
        // earlier.
        this.message = getProject().replaceProperties(s);
    }

    public void execute() {
        if (this.message != null) {
            log(this.message);
        }
        for (Message message : messages) {
            log("message attribute is: " + message.getMsg());
        }
    }
    //用户自定义类型
    public Message createMessage() {
        // Ant calls this once per nested element, then fills the returned object's attributes.
        Message message = new Message();
        messages.add(message);
        return message;
    }
}
