package mod;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import app.data.TreeCache;
import app.data2.MessageRecord;
import app.textview.TextReaderCanvas;
import stubs.StandInServer;

public class ChallengeTest {

    private static int redPixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int red = 0;
        for (int i = 0; i < rgb.length; i++) if ((rgb[i] >> 16 & 0xff) > 200 && (rgb[i] >> 8 & 0xff) < 100 && (rgb[i] & 0xff) < 100) red++;
        return red;
    }

    /** The card on screen, as the stand-in dealt it. */
    private static String[] card() {
        if (TextReaderCanvas.getInstance().currentDoc == null) return null;
        int address = TextReaderCanvas.getInstance().currentDoc.getSequenceNumber();
        StandInServer.Account me = Phone.server.account("0912345678");
        for (int i = 0; i < me.deck.size(); i++)
            if (((String[]) me.deck.get(i))[0].equals(String.valueOf(address))) return (String[]) me.deck.get(i);
        return null;
    }

    private static void startChallenge() throws Exception {
        Phone.choose("開始挑戰");
        assertEquals("按1~4答題\n按5解題\n上下鍵:換頁\n按*標重點\n按#問朋友\n按0退出", Phone.dismissAlert());
        Phone.waitFor(Phone.midlet.getCanvas(0));
        Phone.paint();
    }

    @Test(timeout = 120000)
    public void answerGiveUpSwitchScrollAskAndFinishARound() throws Exception {
        Phone.start();
        Phone.login("0912345678", "1234", "新手5678");
        TreeCache session = Phone.midlet.getSession();
        Phone.open("學習不累");
        startChallenge();
        Canvas reading = Phone.midlet.getCanvas(0);

        // 101: a right answer earns level 2 * 10 plus the 15 seconds left.
        assertEquals("101", card()[0]);
        Phone.key('2');
        assertEquals(35, session.getScore());
        while (card()[0].equals("101")) Phone.pause(50);

        // 102 has a picture: its image page comes after the text, the answers after it.
        Phone.paint();
        int down = reading.getKeyCode(Canvas.DOWN);
        Phone.key(down);
        assertTrue(redPixels(Phone.paint()) > 100);
        Phone.key(down);
        Phone.key(reading.getKeyCode(Canvas.UP));
        Phone.key(down);
        assertEquals(0, redPixels(Phone.paint()));
        // A wrong answer costs level * 5, crosses the choice and opens the explanation view.
        Phone.key('2');
        assertEquals(25, session.getScore());
        assertTrue(redPixels(Phone.paint()) > 0);
        Phone.waitFor(Phone.midlet.getCanvas(1));
        assertTrue(redPixels(Phone.paint()) > 0); // the explanation's red text
        Phone.key('5');
        Phone.waitFor(reading);
        Phone.key('0');
        Phone.paint();

        // 103: # asks a friend with the question's text; * gives up.
        assertEquals("103", card()[0]);
        Phone.key('#');
        TextBox box = (TextBox) Phone.waitFor("寄給朋友");
        assertEquals("請問這題:\napple 的中文是 ? 1. 蘋果 2. 香蕉 ", box.getString().replaceAll(" +", " "));
        Phone.press("取消");
        Phone.waitFor(reading);
        Phone.key('*');
        assertEquals(15, session.getScore());
        Phone.waitFor(Phone.midlet.getCanvas(1));
        Phone.key('0');
        Phone.key('0');
        // 0 with nothing pending leaves the challenge.
        Phone.paint();
        Phone.key('0');
        Phone.waitFor("學習不累");

        // Back in, every card answered right ends the round: 73 with the score and each card's
        // sequence and level, then the next round.
        startChallenge();
        int before = Phone.count(71);
        while (Phone.count(73) == 0) {
            String[] card = card();
            if (Phone.screen() == reading && card != null) {
                Phone.paint();
                if (card[1].equals("1")) {
                    Phone.key(down);
                    Phone.key(down);
                }
                Phone.key('1' + Integer.parseInt(card[2]));
                while (Phone.screen() == reading && card() == card) Phone.pause(50);
            }
            Phone.pause(50);
        }
        String input = Phone.request(73, 0).input;
        assertTrue(input, input.startsWith("-1," + session.getScore() + ",101,2,102,1,103,1,"));
        Phone.request(71, before);
        Phone.request(72, before);
        Phone.waitFor(reading);
        Phone.paint();
        assertEquals("101", card()[0]);
    }

    @Test(timeout = 60000)
    public void aCardOfType2MovesOnWithItsOwnExplanation() throws Exception {
        Phone.start();
        Phone.login("0912345678", "1234", "新手5678");
        // As if the stand-in had dealt 101 with type 2.
        ((MessageRecord) Phone.midlet.getSession().items.elementAt(0)).setType(2);
        Phone.open("學習不累");
        startChallenge();
        assertEquals("101", card()[0]);
        Phone.key('2');
        while (card()[0].equals("101")) Phone.pause(50);
        Phone.settle();
        TextReaderCanvas reader = TextReaderCanvas.getInstance();
        assertEquals("102", card()[0]);
        assertSame(reader.currentDoc.getQuestion(), reader.editDoc.getHint());
    }
}
