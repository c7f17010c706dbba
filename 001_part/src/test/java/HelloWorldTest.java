/*
 * Runs targets from the helloworld.xml Ant build through BuildFileRule and checks the exact text
 * each one logs. Before each test, setUp reloads the project, and each assertion compares the
 * whole log. Any extra logged text would therefore fail the test.
 */
import static org.junit.Assert.assertEquals;

import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class HelloWorldTest {

    @Rule
    public final BuildFileRule buildRule = new BuildFileRule();

    @Before
    public void setUp() {
        buildRule.configureProject("src/test/resources/helloworld.xml");
    }

    @Test
    public void logsMessageAttribute() {
        buildRule.executeTarget("message");
        assertEquals("Hello", buildRule.getLog());
    }

    @Test
    public void logsNestedTextWithPropertiesExpanded() {
        buildRule.executeTarget("text");
        assertEquals("Hello, Ant", buildRule.getLog());
    }

    @Test
    public void logsNestedMessagesInOrder() {
        buildRule.executeTarget("messages");
        // The two logged messages are expected back to back with no separator, in the order the
        // nested elements appear.
        assertEquals("message attribute is: a" + "message attribute is: b", buildRule.getLog());
    }
}
