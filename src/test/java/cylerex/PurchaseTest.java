package cylerex;

import static cylerex.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The one-time unlock: unpaid with the served SMS connection, then paid through the test's own. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    @BeforeClass
    public static void boot() {
        toMenu(false);
    }

    @Test
    public void step1_unpaidStartEndsInPaymentFailure() {
        key(SELECT);
        assertEquals(SmsPayment.stateUnlock, game.controller.paymentState);
        assertEquals(0x87764b, pixel(120, 310)); // the pay dialog
        key(RIGHT_SOFT); // 否
        assertEquals(0, game.controller.paymentState);
        assertEquals(1, game.screenState);

        key(LEFT_SOFT, LEFT_SOFT); // 是: 付费中, then the send
        assertTrue(game.controller.paying);
        waitUntil(() -> game.controller.paymentState == 100, 3000);
        assertEquals(1, game.screenState);
        key(SELECT);
        assertEquals(0, game.controller.paymentState);
        assertEquals(1, game.screenState);
        assertTrue(game.controller.freeAllowed);
    }

    @Test
    public void step2_paidStartStartsTheGameAndIsSaved() {
        paid();
        key(SELECT, LEFT_SOFT);
        screen();
        assertTrue(game.controller.paying); // 付费中 shows again before the send
        waitUntil(() -> game.screenState == 2, 3000);
        assertEquals("[sms://10664321 PAY_CODE_PLACEHOLDER]", sms.toString());
        assertEquals(0, game.controller.paymentState);
        assertEquals("161000", worn()); // the first background
        assertFalse(new DressingCanvas().controller.freeAllowed); // a new start reads it back

        key(RIGHT_SOFT, LEFT_SOFT); // back to the menu; paid, the next start asks nothing
        startGame();
        assertEquals(1, sms.size());
    }
}
