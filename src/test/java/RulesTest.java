/*
 * Checks the rules of play on a game in progress, with the fish, the chance draws and counters
 * such as kills and lives set through Phone. Each check then waits for the screen, or for a field
 * the game thread updates, to show the result. grow, lives and frames are shared steps: grow
 * leaves the game to raise the growth stage itself, and lives counts the life icons across the
 * top.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that play rests on, seen on the screen of a game in play. */
public class RulesTest {
    /** Lets the game grow the player by one stage, as enough kills do. */
    private static void grow(Phone phone) throws Exception {
        int stage = (Integer) phone.get("growthStage");
        // Setting kills one past killsToGrow makes the game thread grow the player on its own,
        // which the wait then observes.
        phone.set("kills", (Integer) phone.get("killsToGrow") + 1);
        Phone.until(s -> (Integer) phone.get("growthStage") == stage + 1);
    }

    private static int lives(Phone phone, Image screen) {
        int lives = 0;
        // Life icons are items 1 placed every 13 px from x 2, so at most three are counted: x 2,
        // 15 and 28.
        while (lives < 3 && phone.shows(screen, "items", 1, 2 + 13 * lives, 2)) {
            lives++;
        }
        return lives;
    }

    /** Looks at a few frames of play and returns the last. */
    private static Image frames(int count) throws Exception {
        // Waits count times 50 ms, then takes the screen as it is at that moment.
        Thread.sleep(50 * count);
        return Phone.screen();
    }

    @Test
    public void thePlayerGrowsOnTheKillAfterKillsToGrow() throws Exception {
        Phone phone = Phone.inPlay();
        int[] at = phone.player();
        // With 3 kills, the next kill only reaches killsToGrow and the kill after it passes it.
        phone.set("kills", 3);
        phone.fish(0, 0, at[0] + 2, at[1], 2);
        Phone.until(s -> phone.score(s).equals("00010"));
        assertTrue("four kills of four: still small", Phone.box(frames(3), phone.colour("playerImages", 2)) != null);
        phone.fish(0, 0, at[0] + 2, at[1], 2);
        int[] grown = Phone.box(Phone.until(s -> Phone.box(s, phone.colour("playerImages", 6)) != null),
                phone.colour("playerImages", 6));
        // The grown sprite measures 14 by 8 px, counted from the bounding box with both edges
        // included.
        assertEquals(14, grown[2] - grown[0] + 1);
        assertEquals(8, grown[3] - grown[1] + 1);
        assertEquals("the next stage takes one kill more", 5, phone.get("killsToGrow"));
    }

    @Test
    public void aGrownPlayerEatsOnlyFacingOrOutrunningAndEscapesBiggerFishByOutrunning() throws Exception {
        Phone phone = Phone.inPlay();
        grow(phone);
        grow(phone);
        phone.press(Phone.LEFT);
        int[] at = phone.player();
        // a smaller fish from behind, faster than the player: nothing happens
        phone.fish(0, 0, at[0] + 4, at[1], 3);
        Image s = frames(4);
        assertEquals("00000", phone.score(s));
        assertEquals(3, lives(phone, s));
        // outrunning it, the player eats it
        phone.set("acceleration", 4);
        Phone.until(i -> phone.score(i).equals("00010"));
        // a smaller fish met head on is eaten: size 0 plus 10 on level 1
        phone.set("acceleration", 0);
        phone.fish(3, 0, at[0] + 4, at[1], 3);
        Phone.until(i -> phone.score(i).equals("00020"));
        // a bigger fish from behind is escaped while the player is faster, not when it is still
        phone.set("acceleration", 4);
        phone.fish(0, 3, at[0] + 4, at[1], 2);
        assertEquals(3, lives(phone, frames(4)));
        phone.set("acceleration", 0);
        Phone.until(i -> lives(phone, i) == 2);
    }

    @Test
    public void theBonusKindFollowsTheLevelAndTheLives() throws Exception {
        Phone phone = Phone.inPlay();
        phone.player();
        // level, lives, the pick, the bonus: 0 shield, 1 extra life, 2 extra score
        int[][] cases = {{1, 3, 1, 2}, {1, 3, 0, 2}, {1, 1, 0, 1}, {2, 3, 1, 0}};
        for (int[] c : cases) {
            synchronized (phone.canvas) {
                phone.set("level", c[0]);
                phone.set("lives", c[1]);
                phone.set("bonusActive", false);
                // One tick short of bonusInterval, the next tick draws a bonus, and the third
                // bonus draw is the pick.
                phone.set("bonusCounter", (Integer) phone.get("bonusInterval") - 1);
                phone.dice(0, 0, c[2]);
            }
            int bonus = phone.colour("items", c[3]);
            Phone.until(s -> {
                // The bonus falls at x 21, so one column is searched for its colour.
                for (int y = 14; y < 150; y++) {
                    if (Phone.rgb(s, 21, y) == bonus) {
                        return true;
                    }
                }
                return false;
            });
        }
    }

    @Test
    public void aShieldOnLevelTwoKeepsABiggerFishFromEatingThePlayer() throws Exception {
        Phone phone = Phone.continued(2, 0);
        int[] at = phone.player();
        // These draws drop a shield; its icon, items 0, then shows at x 64 on the top row.
        phone.dice(0, 46, 1);
        Phone.until(s -> phone.shows(s, "items", 0, 64, 2));
        phone.fish(0, 4, at[0] + 2, at[1], 2);
        Image s = frames(10);
        assertEquals(3, lives(phone, s));
        assertTrue(Phone.box(s, phone.colour("items", 0)) != null);
    }

    @Test
    public void anExtraLifeFallsOnlyForThePlayersLastLifeAndAddsOne() throws Exception {
        Phone phone = Phone.inPlay();
        phone.player();
        phone.set("lives", 1);
        // The same draws as the shield test, but pick 0 on the last life gives an extra life.
        phone.dice(0, 46, 0);
        Phone.until(s -> lives(phone, s) == 2);
    }

    @Test
    public void theScoreTicksUpToItsTarget() throws Exception {
        Phone phone = Phone.inPlay();
        phone.player();
        phone.dice(0, 46, 1);
        java.util.Set<String> seen = new java.util.TreeSet<>();
        // A value already seen makes add false, so equals is checked only on a new value and the
        // wait ends on the first frame showing 00050.
        Phone.until(s -> seen.add(phone.score(s)) && phone.score(s).equals("00050"));
        // More than ten different values below 60 show the score counting up step by step rather
        // than jumping to 50.
        assertTrue("one at a time: " + seen, seen.size() > 10 && seen.stream().allMatch(v -> v.matches("000[0-5][0-9]")));
        assertEquals("00050", phone.score(frames(4)));
    }

    @Test
    public void onlyAFullyGrownPlayerEndsTheLevelAtItsScoreGoal() throws Exception {
        Phone phone = Phone.inPlay();
        // Five stages of growth leave the player one short of full size, so a score of 500 does
        // not end the level.
        for (int stage = 1; stage < 6; stage++) {
            grow(phone);
        }
        phone.setScore(500);
        assertEquals("00500", phone.score(frames(4)));
        grow(phone);
        Phone.until(s -> Phone.box(s, phone.colour("playerImages", 25)) != null);
        phone.setScore(599);
        assertEquals("goal 100 past 500", "00599", phone.score(frames(4)));
        // Setting only pendingScore lets the score tick up to 600 and cross the goal during play.
        phone.set("pendingScore", 600);
        Phone.until(s -> phone.text(s, 19, 66, 15).equals("level completed"));
    }
}
