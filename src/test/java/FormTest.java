/*
 * Fills in and submits forms through keys, the way a user would, and checks what the local server
 * received. form serves FIELDS inside a GET or POST form. fill sets the password, the checkbox,
 * the second radio button and the first option, starting from the text field. The tests then
 * compare the query string or body the server logged. pick chooses a row of the list window by its
 * caption and is shared with FileTest.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class FormTest extends BrowserTest {
    /**
     * In focus order the fields are: an empty text field, a password, a checkbox, two radio
     * buttons with red checked, a select with Medium selected, a hidden token, submit, reset, and
     * a ucf element. The expected queries show that the ucf element sends src=web.
     */
    private static final String FIELDS = "<input type=\"text\" name=\"user\" value=\"\"/><input type=\"password\" name=\"pass\"/>"
            + "<input type=\"checkbox\" name=\"keep\" value=\"yes\"/><input type=\"radio\" name=\"color\" value=\"red\" checked=\"checked\"/>"
            + "<input type=\"radio\" name=\"color\" value=\"blue\"/><select name=\"size\"><option value=\"s\">Small</option>"
            + "<option value=\"m\" selected=\"selected\">Medium</option></select><input type=\"hidden\" name=\"token\" value=\"t1\"/>"
            + "<input type=\"submit\" name=\"go\" value=\"Go\"/><input type=\"reset\" value=\"Reset\"/><ucf type=\"src\" value=\"web\"/>";

    private void form(String method) {
        server.page("/form", "Form", "<form action=\"/submit\" method=\"" + method + "\">" + FIELDS + "</form>");
        server.page("/submit", "Done", "<p>done</p>");
        open("/form");
    }

    private static void type(String text) {
        // Fire on a text field opens a TextBox. Its string is set and OK closes it.
        Phone.key(-5);
        ((TextBox) Phone.current()).setString(text);
        Phone.command("OK");
    }

    /** Password, checkbox, the second radio button and the first option, from the focus on the text field. */
    private static void fill() {
        Phone.key(-2);
        type("secret");
        Phone.key(-2);
        Phone.key(-5);
        // Two moves pass the red radio button to reach blue, which fire then selects.
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-2);
        // Fire on the select opens a List, and index 0 picks Small.
        Phone.key(-5);
        ((List) Phone.current()).setSelectedIndex(0, true);
        Phone.command("OK");
        // The last move leaves the focus past the select, on the submit button.
        Phone.key(-2);
    }

    @Test
    public void getSendsTheValuesTheUserSetAndAnEmptyField() {
        form("get");
        // The first move puts the focus on the text field, which stays empty.
        Phone.key(-2);
        fill();
        Phone.key(-5);
        waitLoaded();
        assertEquals("Done", title());
        // The empty user field is still sent. keep and color=blue come from fill, and size=s from
        // option 0. The hidden token, the submit's name and value, and src=web also appear, but
        // the reset button sends nothing.
        assertEquals("/submit?user=&pass=secret&keep=yes&color=blue&size=s&token=t1&go=Go&src=web", server.to("/submit").get(0).uri);
    }

    @Test
    public void postSendsTheFormAndResetRestoresIt() {
        form("post");
        Phone.key(-2);
        type("alice");
        fill();
        // One more move passes submit to reach reset, and fire resets the form.
        Phone.key(-2);
        Phone.key(-5);
        // -1 moves the focus back to submit, which fire then presses.
        Phone.key(-1);
        Phone.key(-5);
        waitLoaded();
        Server.Request post = server.to("/submit").get(0);
        assertEquals("POST", post.method);
        assertEquals("application/x-www-form-urlencoded", post.type);
        // After the reset, the typed "alice" and "secret" are gone, the checkbox is off, and red
        // and Medium are selected again.
        assertEquals("user=&pass=&color=red&size=m&token=t1&go=Go&src=web", new String(post.body));
    }

    @Test
    public void multipartUploadsThePickedFile() throws Exception {
        new File(files, "c/my docs").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(files, "c/my docs/up load.txt"));
        out.write("file body".getBytes());
        out.close();
        server.page("/upload", "Upload", "<form action=\"/submit\" method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"text\" name=\"note\" value=\"hi\"/><input type=\"file\" name=\"doc\"/><input type=\"submit\" name=\"go\" value=\"Send\"/>"
                + "<input type=\"hidden\" name=\"path\" value=\"/c/my docs/up load.txt\"/></form>");
        server.page("/submit", "Done", "<p>done</p>");
        open("/upload");
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        // The list window opened by fire must look the same as a fresh repaint draws it.
        assertDrawn();
        pick("c/");
        pick("my docs/");
        // 9 B is the length of "file body".
        pick("up load.txt (9 B)");
        Phone.key(-2);
        Phone.key(-5);
        waitLoaded();
        String body = new String(server.to("/submit").get(0).body);
        assertTrue(server.to("/submit").get(0).type.startsWith("multipart/form-data; boundary="));
        assertTrue(body, body.contains("name=\"note\"\r\n\r\nhi\r\n"));
        assertTrue(body, body.contains("name=\"doc\"; filename=\"up load.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nfile body\r\n"));
        // The hidden field holds a path but is sent as a plain text part, not as a file.
        assertTrue("a page's own path is sent as text", body.contains("name=\"path\"\r\n\r\n/c/my docs/up load.txt\r\n"));
    }

    /** Focuses the row with this caption in the list window and chooses it. */
    static void pick(String caption) {
        ImageCache list = page();
        for (int i = 0; i < list.pendingList.size(); i++) {
            ListEntry row = (ListEntry) list.pendingList.elementAt(i);
            if (caption.equals(((Object[]) row.options.elementAt(0))[0])) {
                // mode holds the index of the focused row, and each -2 press moves the focus one
                // row down.
                while (list.mode != i) {
                    Phone.key(-2);
                }
                Phone.key(-5);
                return;
            }
        }
        // Reached only when no row has this caption.
        fail("no row " + caption);
    }
}
