/*
 * Checks the 出題範圍 list: choosing an item swaps its image between cornerBottom and
 * cornerBottomMirrored while its text stays, and 完成 sends the changed choices in a 69 and returns
 * to 學習不累.
 */
package mod;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class QuestionRangeTest {

    @Test
    public void togglesFlipImageAndLeavingSendsTheChoices() throws Exception {
        Phone.start();
        Phone.login("0912345678", "1234", "新手5678");
        Phone.open("學習不累");
        List list = (List) Phone.open("出題範圍");
        assertEquals("數學", list.getString(2));
        assertSame(Phone.midlet.cornerBottom, list.getImage(2));
        assertSame(Phone.midlet.cornerBottomMirrored, list.getImage(0));

        Phone.choose("數學");
        assertSame(Phone.midlet.cornerBottomMirrored, list.getImage(2));
        assertEquals("數學", list.getString(2));
        Phone.choose("英文單字");
        assertSame(Phone.midlet.cornerBottom, list.getImage(0));
        // A second press takes the first one back.
        Phone.choose("成語");
        Phone.choose("成語");
        assertSame(Phone.midlet.cornerBottomMirrored, list.getImage(1));

        Phone.press("完成");
        // Only the two items pressed once are sent, as id,flag pairs each ending in a comma, in
        // either order; the item pressed twice is left out.
        String input = Phone.request(69, 0).input;
        assertTrue(input, input.equals("203,1,201,0,") || input.equals("201,0,203,1,"));
        Phone.waitFor("學習不累");
        // StandInServer records ranges only from a 69 whose line is -18, so these checks also
        // cover that field.
        assertEquals(Boolean.TRUE, Phone.server.account("0912345678").ranges.get(Integer.valueOf(203)));
        assertEquals(Boolean.FALSE, Phone.server.account("0912345678").ranges.get(Integer.valueOf(201)));
    }
}
