/**
 * Bean for one nested element; Ant fills msg through setMsg.
 */
public class Message {
    String msg;

    public void setMsg(String msg){
        this.msg = msg;
    }

    public String getMsg(){
        return msg;
    }
}
