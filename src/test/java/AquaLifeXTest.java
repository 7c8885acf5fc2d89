/*
 * Plays the MIDlet end to end through Phone, one test per job. Each test starts the MIDlet again
 * with known record stores, presses keys, and polls copies of the screen until the flat colours of
 * glyphs and images match what is expected. Private canvas fields are read to wait for a state or
 * set to jump to one, such as a score or a level. The rec_bool and rec_ints stores are compared
 * byte for byte with the records built by Phone.settings and Phone.progress.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** One test a job, each played through the MIDlet as the phone runs it. */
public class AquaLifeXTest {
    /**
     * The colour of the top-left pixel of a resource image, so one screen pixel can tell whether
     * that whole flat picture is shown.
     */
    private static int picture(String name) throws Exception {
        return Phone.rgb(Image.createImage(name), 0, 0);
    }

    /**
     * The cursor must be on the top entry; each DOWN moves it 12 px from y 38. Item 2 opens the
     * options, 3 the best score, and 4 to 6 the controls, help and about pages.
     */
    private static void menuTo(Phone phone, int item) throws Exception {
        for (int i = 0; i < item; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
    }

    @Test
    public void startRunsTheLogoIntoTheSoundPrompt() throws Exception {
        // fresh() first replaces the stores; the bare start() that follows does not wait past the
        // logo, so the logo frames can still be seen.
        Phone.fresh();
        Phone phone = Phone.start();
        Image[] logo = (Image[]) phone.get("logo");
        // Waits for a frame that shows logo images 0 and 9 together, each at its place.
        Phone.until(s -> Phone.rgb(s, 12, 58) == Phone.rgb(logo[0], 0, 0) && Phone.rgb(s, 42, 88) == Phone.rgb(logo[9], 0, 0));
        Image s = Phone.until(i -> phone.text(i, 28, 76, 12).equals("enable sound"));
        assertEquals("yes*", phone.text(s, 2, 147, 4));
        assertEquals("no#", phone.text(s, 107, 147, 3));
        assertEquals("level 1's water behind the prompt", phone.colour("tiles", 4), Phone.rgb(s, 64, 30));
    }

    @Test
    public void theSoundPromptTurnsMusicAndSoundOnOrOff() throws Exception {
        // Each answer is checked against stored values opposite to what it sets, so the prompt
        // must overwrite the store to pass.
        for (int answer : new int[] {Phone.STAR, Phone.POUND}) {
            // * against music and sound stored off, # against both stored on
            boolean on = answer == Phone.POUND;
            Phone phone = Phone.withStores(Phone.settings(0, on, on, true, false), null);
            phone.press(answer);
            Phone.until(s -> phone.text(s, 46, 38, 8).equals("new game"));
            menuTo(phone, 2);
            Image s = Phone.until(i -> phone.text(i, 46, 50, 5).equals("music"));
            // menuImages 1 marks an option as on and 2 as off, as the options test also shows.
            int shown = answer == Phone.STAR ? 1 : 2;
            assertTrue("music", phone.shows(s, "menuImages", shown, 80, 50));
            assertTrue("sound", phone.shows(s, "menuImages", shown, 80, 62));
        }
    }

    @Test
    public void theMainMenuCursorStopsAtBothEndsAndPoundQuitsSavingTheBestScore() throws Exception {
        // The cursor is menuImages 0 at x 22. Seven DOWNs from y 38 would reach y 122, but the
        // cursor must stop at y 110, six steps down.
        Phone phone = Phone.fresh().menu();
        phone.press(Phone.UP);
        Thread.sleep(200);
        assertTrue(phone.shows(Phone.screen(), "menuImages", 0, 22, 38));
        for (int i = 0; i < 7; i++) {
            phone.press(Phone.DOWN);
        }
        Image s = Phone.until(i -> phone.shows(i, "menuImages", 0, 22, 110));
        assertFalse(phone.shows(s, "menuImages", 0, 22, 122));
        phone.set("score", 99); // as a game left it, past the best score
        phone.press(Phone.POUND);
        // True once the MIDlet has no context left, meaning POUND on the main menu ended it.
        assertTrue(Phone.quit());
        // The best score 99 is written into each of the four option records next to that option's
        // default.
        assertArrayEquals(Phone.settings(99, true, true, true, false), Phone.records("rec_bool"));
    }

    @Test
    public void aNewGameIntroducesLevelOneThenThePlayerSteersEatsAndIsEaten() throws Exception {
        Phone phone = Phone.fresh().menu();
        phone.press(Phone.SELECT);
        phone.levelIntro(1);
        int[] at = phone.player();
        // Holding the key for 300 ms, rather than a single press, gives the player time to move.
        phone.canvas.keyPressed(Phone.RIGHT);
        Thread.sleep(300);
        phone.canvas.keyReleased(Phone.RIGHT);
        int[] moved = phone.player();
        assertTrue("moved right", moved[0] > at[0]);
        phone.press(Phone.LEFT);
        at = phone.player();
        assertTrue("faces left", Phone.box(Phone.screen(), phone.colour("playerImages", 0)) != null);

        // A kind-0 fish 2 px into the player is eaten for 10 points. The third life icon, items 1
        // at x 28, is still there.
        phone.fish(0, 0, at[0] + 2, at[1], 2);
        Image s = Phone.until(i -> phone.score(i).equals("00010"));
        assertTrue(phone.shows(s, "items", 1, 28, 2));

        // A kind-1 fish eats the still-small player. The life icon at x 28 goes and the one at x
        // 15 stays.
        phone.fish(0, 1, at[0] + 2, at[1], 2);
        Phone.until(i -> !phone.shows(i, "items", 1, 28, 2) && phone.shows(i, "items", 1, 15, 2));
        Phone.until(i -> (Boolean) phone.get("playerReady"));
        assertEquals("back in at the top", 80, phone.player()[1], 4);
    }

    @Test
    public void aNewGameDeletesTheOldSavedGame() throws Exception {
        // With a saved game the cursor starts on continue, so UP first moves it to new game.
        Phone phone = Phone.withStores(null, Phone.progress(2, 20)).menu();
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.levelIntro(1);
        // Starting a new game removes the saved game's store.
        assertNull(Phone.records("rec_ints"));
        phone.press(Phone.POUND);
        Phone.until(i -> phone.text(i, 46, 50, 8).equals("continue"));
        Phone again = Phone.restart().menu();
        // menuImages 3 is the greyed continue, shown once no saved game is left.
        assertTrue("continue greyed", again.shows(Phone.screen(), "menuImages", 3, 46, 50));
    }

    @Test
    public void poundOrHidingPausesToTheMenuAndLeavingLevelTwoSavesIt() throws Exception {
        Phone phone = Phone.inPlay();
        phone.press(Phone.POUND);
        Image s = Phone.until(i -> phone.text(i, 46, 50, 8).equals("continue"));
        assertTrue("cursor on continue", phone.shows(s, "menuImages", 0, 22, 50));
        phone.press(Phone.SELECT);
        Phone.until(i -> phone.score(i).equals("00000"));
        // hideNotify pauses to the menu the same way POUND does.
        phone.canvas.hideNotify();
        Phone.until(i -> phone.text(i, 46, 50, 8).equals("continue"));
        assertNull("level 1 is not saved", Phone.records("rec_ints"));
        phone.press(Phone.SELECT);
        Phone.until(i -> phone.score(i).equals("00000"));
        // Only a game on level 2 or later is saved on leaving, so the level is raised before
        // POUND.
        phone.set("level", 2);
        phone.setScore(57);
        phone.press(Phone.POUND);
        Phone.until(i -> phone.text(i, 46, 50, 8).equals("continue"));
        assertArrayEquals(Phone.progress(2, 57), Phone.records("rec_ints"));
    }

    /** Fully grown, the level ends on reaching its target score: reached here at once. */
    private static void completeLevel(Phone phone, int score) {
        // Runs under the canvas lock so the game thread sees the score, the goal and the growth
        // stage all changed in one step between frames.
        phone.setScore(score);
        synchronized (phone.canvas) {
            phone.set("levelScoreGoal", 0);
            phone.set("growthStage", 7);
        }
    }

    @Test
    public void aCompletedLevelShowsTheScoreThePrizeAndGoesOnToTheNextLevel() throws Exception {
        Phone phone = Phone.inPlay();
        completeLevel(phone, 37);
        Image s = Phone.until(i -> phone.text(i, 19, 66, 15).equals("level completed"));
        assertEquals("your score:", phone.text(s, 31, 78, 11));
        assertEquals("00037", phone.digits(s, 45, 92, 5));
        assertEquals("prize#", phone.text(s, 89, 147, 6));
        // POUND shows the prize picture, and a second POUND goes on to level 2 with the score
        // kept.
        phone.press(Phone.POUND);
        int prize = picture("/1.aga");
        Phone.until(i -> Phone.rgb(i, 64, 80) == prize && phone.text(i, 95, 147, 5).equals("play#"));
        phone.press(Phone.POUND);
        phone.levelIntro(2);
        assertEquals("00037", phone.score(Phone.screen()));
    }

    @Test
    public void gameOverDeletesTheSavedGameKeepsTheBestScoreAndPoundLeadsToTheMenu() throws Exception {
        // With no lives left, one more death from a kind-4 fish ends the game.
        Phone phone = Phone.continued(2, 20);
        int[] at = phone.player();
        phone.set("lives", 0);
        phone.setScore(41);
        phone.fish(0, 4, at[0] + 2, at[1], 2);
        Image s = Phone.until(i -> phone.text(i, 35, 76, 9).equals("game over"));
        assertEquals("menu#", phone.text(s, 95, 147, 5));
        assertNull(Phone.records("rec_ints"));
        // The game's score, 41, is stored as the best score in every option record.
        assertArrayEquals(Phone.settings(41, true, true, true, false), Phone.records("rec_bool"));
        phone.press(Phone.POUND);
        s = Phone.until(i -> phone.text(i, 46, 38, 8).equals("new game"));
        assertTrue("continue greyed", phone.shows(s, "menuImages", 3, 46, 50));
    }

    @Test
    public void winningLevelThreeShowsTheCongratulationThenTheSlideShow() throws Exception {
        Phone phone = Phone.continued(3, 250);
        completeLevel(phone, 250);
        Image s = Phone.until(i -> phone.text(i, 20, 66, 14).equals("congratulation"));
        assertEquals("you win", phone.text(s, 43, 78, 7));
        assertEquals("00250", phone.digits(s, 45, 102, 5));
        assertEquals("show#", phone.text(s, 95, 147, 5));
        // Winning, like a game over, removes the saved game.
        assertNull(Phone.records("rec_ints"));
        phone.press(Phone.POUND);
        int first = picture("/4.aga");
        int next = picture("/1.aga");
        Phone.until(i -> Phone.rgb(i, 64, 80) == first && phone.text(i, 95, 147, 5).equals("menu#"));
        // After /4.aga, the next slide /1.aga shows up at x 4.
        Phone.until(i -> Phone.rgb(i, 4, 80) == next);
        phone.press(Phone.POUND);
        Phone.until(i -> phone.text(i, 46, 38, 8).equals("new game"));
    }

    @Test
    public void aSavedGameIsContinuedAfterARestart() throws Exception {
        Phone phone = Phone.inPlay();
        phone.set("level", 2);
        phone.setScore(64);
        phone.press(Phone.POUND);
        Phone.until(i -> phone.text(i, 46, 50, 8).equals("continue"));
        Phone again = Phone.restart();
        again.menu();
        // After a restart the menu offers continue, with the cursor already on it.
        Image s = Phone.until(i -> again.text(i, 46, 50, 8).equals("continue"));
        assertTrue("cursor on continue", again.shows(s, "menuImages", 0, 22, 50));
        again.press(Phone.SELECT);
        again.levelIntro(2);
        assertEquals("00064", again.score(Phone.screen()));
    }

    @Test
    public void eachOptionIsSavedAndReadBackAfterARestart() throws Exception {
        Phone phone = Phone.fresh().menu();
        menuTo(phone, 2);
        Phone.until(i -> phone.text(i, 46, 50, 5).equals("music"));
        // Each pass toggles one option, then moves down to the next: music, sound, vibra, blood at
        // y 50, 62, 74, 86.
        for (int option = 0; option < 4; option++) {
            phone.press(Phone.SELECT);
            phone.press(Phone.DOWN);
        }
        Image s = Phone.until(i -> phone.shows(i, "menuImages", 1, 80, 86));
        for (int y = 50; y < 86; y += 12) {
            assertTrue(phone.shows(s, "menuImages", 2, 80, y));
        }
        // All four options began true, true, true, false, so one toggle each leaves false, false,
        // false, true.
        assertArrayEquals(Phone.settings(0, false, false, false, true), Phone.records("rec_bool"));
        Phone again = Phone.restart();
        // POUND answers the prompt with music and sound off. So only vibra and blood prove that
        // the stored options were read back.
        again.press(Phone.POUND);
        Phone.until(i -> again.text(i, 46, 38, 8).equals("new game"));
        menuTo(again, 2);
        s = Phone.until(i -> again.text(i, 46, 50, 5).equals("music"));
        assertTrue("vibra off", again.shows(s, "menuImages", 2, 80, 74));
        assertTrue("blood on", again.shows(s, "menuImages", 1, 80, 86));
    }

    @Test
    public void theTopScorePageShowsTheStoredBestScore() throws Exception {
        Phone phone = Phone.withStores(Phone.settings(4321, true, true, true, false), null).menu();
        menuTo(phone, 3);
        Image s = Phone.until(i -> phone.text(i, 31, 68, 11).equals("best score:"));
        // The best score is drawn as five digits, padded with zeros.
        assertEquals("04321", phone.digits(s, 45, 80, 5));
        phone.press(Phone.POUND);
        Phone.until(i -> phone.text(i, 46, 38, 8).equals("new game"));
    }

    @Test
    public void theControlsHelpAndAboutPagesGoBackWithPound() throws Exception {
        Phone phone = Phone.fresh().menu();
        // Each row holds the menu item, then the x, y and words of the page's heading.
        String[][] pages = {{"4", "30", "46", "joystick or:"}, {"5", "25", "46", "keep clear of"}, {"6", "25", "33", "aqualife"}};
        for (String[] page : pages) {
            menuTo(phone, Integer.parseInt(page[0]));
            Phone.until(i -> phone.text(i, Integer.parseInt(page[1]), Integer.parseInt(page[2]), page[3].length()).equals(page[3]));
            phone.press(Phone.POUND);
            // Waiting for the cursor to be back on the top entry keeps the next menuTo counting
            // from there.
            Phone.until(i -> phone.text(i, 46, 38, 8).equals("new game") && phone.shows(i, "menuImages", 0, 22, 38));
        }
    }
}
