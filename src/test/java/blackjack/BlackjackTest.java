/*
 * Drives one Blackjack MIDlet through MicroEmulator with no window, one test method after another,
 * and checks the game's state after each step. The static fields set up in the class setup and in
 * j02 carry the MIDlet, its display and the table canvas into every later test. Methods run in
 * name order, so the j tests come first, then r1 and r2, and z last. Most tests build on the hand
 * that the previous test left. Helpers rig the draw pile before each key press, so every dealt
 * card is known.
 */
package blackjack;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the jobs in order on one MIDlet, started in MicroEmulator with no window, as the host
 * starts it, and given commands and keys as the host gives them. Card id c is worth c%13+1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlackjackTest {

    /**
     * These are shared by all tests. The canvas stays null until j02 sets it, so no test that
     * touches the canvas can run before j02.
     */
    static CVRBlackjack midlet;
    static DisplayAccess display;
    static BJCanvas canvas;

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fifteen seconds from the call, and the condition is polled every 20 ms.
        // Once the deadline passes, the assertion fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until the host has handled the events queued before this call. */
    static void awaitEvents() throws InterruptedException {
        // A one-element array lets the lambda set a flag, since it cannot assign a captured local.
        // callSerially runs the lambda after the events already queued, so a set flag means those
        // events were handled.
        final boolean[] done = {false};
        midlet.getDisplay().callSerially(() -> done[0] = true);
        await(() -> done[0]);
    }

    /** Gives a key as the host does and waits until the game loop has handled it. */
    static void press(int keyCode) throws InterruptedException {
        display.keyPressed(keyCode);
        awaitEvents();
        // This needs the canvas from j02. The game loop sets the pending key field back to 0 once
        // it has consumed the key.
        await(() -> canvas.partida.tecla == 0);
    }

    static void act(int gameAction) throws InterruptedException {
        // The canvas maps a game action to its key code, so the tests do not depend on which
        // physical key the device uses for each action.
        press(canvas.getKeyCode(gameAction));
    }

    static void hand(Mazo mazo, int... cards) {
        // The pile is emptied first, so it ends up holding exactly the given cards in the given
        // order.
        mazo.vaciar();
        for (int c : cards) mazo.incluir(c);
    }

    static boolean holds(Mazo mazo, int card) {
        for (int i = 0; i < mazo.getNum(); i++) if (mazo.getCarta(i) == card) return true;
        return false;
    }

    /** The draw pile holds just these cards; every card not in a hand or in it is discarded. */
    static void piles(int... bar) {
        BJPartida p = canvas.partida;
        hand(p.mazoBar, bar);
        // Every one of the 52 ids ends up in exactly one pile. For example, piles(1, 2, 3) with
        // both hands empty leaves 3 cards to draw and 49 discarded.
        p.mazoDes.vaciar();
        for (int c = 0; c < 52; c++)
            if (!holds(p.mazoBar, c) && !holds(p.mazoJug, c) && !holds(p.mazoCas, c)) p.mazoDes.incluir(c);
    }

    /** Clears a finished hand and deals the player two of 2, 3 and 4, and the casino the third. */
    static void newHand() throws InterruptedException {
        // A new hand must not be started while the player is still acting.
        assertNotEquals(BJPartida.EST_JUGADOR, canvas.partida.estado);
        // From a finished hand, the first FIRE clears the table and the second FIRE deals. Cards
        // worth 2, 3 and 4 can't make 21, so the hand stays open.
        if (canvas.partida.estado == BJPartida.EST_FINAL) act(Canvas.FIRE);
        piles(1, 2, 3);
        act(Canvas.FIRE);
    }

    @BeforeClass
    public static void start() throws Exception {
        // The system class loader is used so that the MIDlet's classes are the same ones this test
        // refers to, which the casts below need.
        Headless.main(new String[] {"--appclassloader", "system", "blackjack.CVRBlackjack"});
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof CVRBlackjack
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Form);
        midlet = (CVRBlackjack) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    @Test
    public void j01_startShowsSplash() {
        Form form = (Form) display.getCurrent();
        // The ticker text must match exactly, and the splash's first item must be an image.
        assertEquals("Pulse OK para ir a la mesa del Blackjack!", form.getTicker().getString());
        assertNotNull(((ImageItem) form.get(0)).getImage());
    }

    @Test
    public void j02_okOpensTableWithGameLoop() throws Exception {
        // The OK command on the splash screen switches to the table canvas, which starts its own
        // game thread.
        display.commandAction(midlet.getOkCommand(), display.getCurrent());
        await(() -> display.getCurrent() instanceof BJCanvas);
        canvas = (BJCanvas) display.getCurrent();
        assertTrue(display.isFullScreenMode());
        assertTrue(canvas.hiloPartida.isAlive());
    }

    @Test
    public void j03_dealBetsTwoAndGivesTwoCardsAndOne() throws Exception {
        newHand();
        BJPartida p = canvas.partida;
        assertEquals(BJPartida.EST_JUGADOR, p.estado);
        assertEquals(2, p.apuesta);
        assertEquals(2, p.mazoJug.getNum());
        assertEquals(1, p.mazoCas.getNum());
        for (int i = 0; i < 2; i++) {
            // A bet of 2 places two coins, at indices 0 and 1. Each coin must lie fully inside the
            // table area that starts at x2, y2.
            assertTrue(canvas.posmon[i][0] >= canvas.x2 && canvas.posmon[i][0] + canvas.monLx < canvas.x2 + canvas.lxt);
            assertTrue(canvas.posmon[i][1] >= canvas.y2 && canvas.posmon[i][1] + canvas.monLy < canvas.y2 + canvas.lyt);
        }
    }

    @Test
    public void j04_keysWithNoMeaningChangeNothing() throws Exception {
        BJPartida p = canvas.partida;
        act(Canvas.LEFT);
        press(Canvas.KEY_POUND);
        assertEquals(BJPartida.EST_JUGADOR, p.estado);
        assertEquals(2, p.apuesta);
        assertEquals(2, p.mazoJug.getNum());
        assertEquals(1, p.mazoCas.getNum());
        // 49 is 52 cards minus two in the player's hand and one in the casino's.
        assertEquals(49, p.mazoDes.getNum() + p.mazoBar.getNum());
    }

    @Test
    public void j05_hitDealsOneCardAndEndsAt21() throws Exception {
        BJPartida p = canvas.partida;
        piles(4);
        // Card 4 is worth 5, and the hand stays open after the hit.
        act(Canvas.RIGHT);
        assertEquals(3, p.mazoJug.getNum());
        assertEquals(BJPartida.EST_JUGADOR, p.estado);
        // 10 + 9 = 19, and card 14 adds 14%13+1 = 2, which makes 21. FIRE also hits, and reaching
        // 21 ends the hand.
        hand(p.mazoJug, 9, 8);
        piles(14);
        act(Canvas.FIRE);
        assertEquals(21, p.valorMazo(p.mazoJug));
        assertEquals(BJPartida.EST_FINAL, p.estado);
    }

    @Test
    public void j06_doubleDoublesBetAndDealsOne() throws Exception {
        newHand();
        BJPartida p = canvas.partida;
        piles(5);
        act(Canvas.UP);
        assertEquals(4, p.apuesta);
        assertEquals(3, p.mazoJug.getNum());
        // Doubling the bet to 4 places a fourth coin, at index 3.
        assertTrue(canvas.posmon[3][0] >= canvas.x2 && canvas.posmon[3][1] >= canvas.y2);
        assertEquals(BJPartida.EST_JUGADOR, p.estado);
        // Doubling stops at 64, so a 21 paying 3/2 still has a place for each coin.
        for (int i = 0; i < 5; i++) {
            // 2 + 3 plus the drawn 4 makes 9, so each double keeps the hand open. The bet goes 4,
            // 8, 16, 32, 64, and the fifth double leaves it at 64.
            hand(p.mazoJug, 1, 2);
            piles(3);
            act(Canvas.UP);
        }
        assertEquals(64, p.apuesta);
    }

    @Test
    public void j07_standCasinoDrawsUntil17() throws Exception {
        BJPartida p = canvas.partida;
        // The casino shows 7 and the player holds 10 + 8 = 18. Standing makes the casino draw card
        // 22, worth 10, and stop at 17.
        hand(p.mazoCas, 6);
        hand(p.mazoJug, 9, 7);
        piles(22);
        act(Canvas.DOWN);
        assertEquals(2, p.mazoCas.getNum());
        assertEquals(17, p.valorMazo(p.mazoCas));
        assertEquals(BJPartida.EST_FINAL, p.estado);
    }

    static void result(int[] jug, int[] cas, int resultado, int apuesta, int change, int anim) {
        BJPartida p = canvas.partida;
        hand(p.mazoJug, jug);
        hand(p.mazoCas, cas);
        // No cards are left to draw. The bet is reset to 2, and the hand is settled directly on
        // the test thread without going through a key press.
        piles();
        p.apuesta = 2;
        int balance = p.balance;
        p.finalPartida();
        assertEquals(resultado, p.resultado);
        assertEquals(apuesta, p.apuesta);
        assertEquals(change, p.balance - balance);
        assertEquals(anim, canvas.tipoAnim);
        assertEquals(BJPartida.EST_FINAL, p.estado);
    }

    @Test
    public void j08_resultPaysAndMovesCoins() {
        // Row by row: player 7+7+7 = 21 beats 20, so the bet becomes 3 and the player gains 3.
        // Player 10+10+2 = 22 busts. 18 against 10+8 = 18 goes to the casino. The casino's 10+10+2
        // = 22 busts. 19 beats 18.
        result(new int[] {6, 19, 32}, new int[] {9, 22}, BJPartida.RES_BLACKJACK, 3, 3, 2);
        result(new int[] {9, 22, 1}, new int[] {35, 6}, BJPartida.RES_PASO, 2, -2, 3);
        result(new int[] {9, 7}, new int[] {22, 20}, BJPartida.RES_GANACAS, 2, -2, 3);
        result(new int[] {9, 1}, new int[] {22, 35, 14}, BJPartida.RES_GANAJUG, 2, 2, 2);
        result(new int[] {9, 8}, new int[] {22, 20}, BJPartida.RES_GANAJUG, 2, 2, 2);
    }

    @Test
    public void j09_nextHandClearsThenDealsFromRefilledPile() throws Exception {
        BJPartida p = canvas.partida;
        act(Canvas.FIRE);
        assertEquals(BJPartida.EST_INICIAL, p.estado);
        assertEquals(0, p.apuesta);
        assertEquals(0, p.mazoJug.getNum() + p.mazoCas.getNum());
        // Card 0 is an ace and card 9 is worth ten, so the deal gives the player 21 with two
        // cards.
        piles(0, 9);
        act(Canvas.FIRE);
        // A two-card 21 ends the hand at once; the casino's card came from the refilled pile.
        assertEquals(BJPartida.RES_BLACKJACK, p.resultado);
        assertEquals(BJPartida.EST_FINAL, p.estado);
        assertEquals(1, p.mazoCas.getNum());
        // The empty draw pile took all 50 discards back, and the casino's card left 49.
        assertEquals(49, p.mazoBar.getNum());
        assertEquals(0, p.mazoDes.getNum());
    }

    @Test
    public void j10_leaveAndComeBackPlaysOn() throws Exception {
        BJPartida p = canvas.partida;
        int balance = p.balance;
        Thread loop = canvas.hiloPartida;
        // The exit command on the table returns to the splash and stops the game thread. OK then
        // shows the same canvas again with the balance kept.
        display.commandAction(midlet.getExitCommand1(), canvas);
        await(() -> display.getCurrent() instanceof Form && !loop.isAlive());
        display.commandAction(midlet.getOkCommand(), display.getCurrent());
        await(() -> display.getCurrent() == canvas);
        assertEquals(balance, p.balance);
        newHand();
        assertEquals(2, p.mazoJug.getNum());
        piles(4);
        act(Canvas.RIGHT);
        assertEquals(3, p.mazoJug.getNum());
        // Both cards are worth ten. The casino starts at 4 or less, so it passes 17 by its third
        // card at the latest.
        piles(9, 22);
        act(Canvas.DOWN);
        assertEquals(BJPartida.EST_FINAL, p.estado);
    }

    @Test
    public void j11_resumeKeepsCurrentScreen() throws Exception {
        // After a pause and a resume, the screen that was current stays current.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        awaitEvents();
        assertSame(canvas, display.getCurrent());
    }

    @Test
    public void j12_layoutFollowsScreenSize() throws Exception {
        assertTrue(canvas.getHeight() >= 162);
        // The card image must keep the width of the CartasM.png resource.
        assertEquals(Image.createImage("/CartasM.png").getWidth(), canvas.imgCartas.getWidth());
        int fullHeight = canvas.ly;
        // Leaving full screen shortens the canvas. After a repaint, ly must follow the new height
        // and then return to the full height.
        canvas.setFullScreenMode(false);
        display.repaint();
        await(() -> canvas.ly == canvas.getHeight() && canvas.ly < fullHeight);
        canvas.setFullScreenMode(true);
        display.repaint();
        await(() -> canvas.ly == fullHeight);
    }

    @Test
    public void r1_valueCountsAcesAsOneOrElevenAndFacesAsTen() {
        BJPartida p = canvas.partida;
        Mazo m = new Mazo();
        // Ace plus 6 is 7, and the ace counts as 11 to give 17. Adding 9 counts the ace as 1,
        // giving 16 instead of 26. Two aces give 1 + 11 = 12. Kings, queens and jacks are worth
        // ten each, giving 30.
        hand(m, 0, 5);
        assertEquals(17, p.valorMazo(m));
        hand(m, 0, 5, 8);
        assertEquals(16, p.valorMazo(m));
        hand(m, 0, 13);
        assertEquals(12, p.valorMazo(m));
        hand(m, 12, 11, 10);
        assertEquals(30, p.valorMazo(m));
    }

    @Test
    public void r2_extraeAzarRemovesOnlyTheCardItReturns() {
        Mazo m = new Mazo();
        // completar fills the pile with all 52 cards, and the check below expects every id except
        // the returned one.
        m.completar();
        int c = m.extraeAzar();
        assertEquals(51, m.getNum());
        for (int i = 0; i < 52; i++) assertEquals(i != c, holds(m, i));
    }

    @Test
    public void z_exitOnSplashEndsMidlet() throws Exception {
        // Exiting from the table returns to the splash, and exiting again from the splash ends the
        // MIDlet, which clears its context.
        display.commandAction(midlet.getExitCommand1(), canvas);
        await(() -> display.getCurrent() instanceof Form);
        display.commandAction(midlet.getExitCommand(), display.getCurrent());
        await(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
