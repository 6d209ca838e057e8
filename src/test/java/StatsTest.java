/*
 * Checks the in-game screens reached from a running Normal game: stats, log, chapter cards, the
 * end-of-run rank and the choices after a death. Keys '3', '4' and '5' raise the chapter card, the
 * end of the run and a death. FIRE opens game menu 100, whose Stats and Log rows lead to screens
 * 101 and 112. Each test sets Player, Game and Engine fields directly, then reads the figures back
 * from the rows that MenuView shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class StatsTest {

    @Before
    public void inAGame() {
        Play.toMainMenu();
        Play.newGame("Normal");
    }

    @Test
    public void statsShowTheGamesFigures() {
        Player.addExperience(150);
        Player.equipWeapon((short) 3);
        Player.stats.armor = -2;
        // 3723000 ms is 3723 s, or 1:02:03, and startTime is set to now. The prefix "1:02:0"
        // allows a few seconds of run time.
        Game.playTime = 3723000;
        Game.startTime = App.time;
        // Key '3' with Begin moves on one level, so two of nine are visited and one is cleared.
        Play.key('3');
        Play.choose(Play.row("Begin"));
        Player.packedRatio = 300 | 100 << 16;
        Play.key(Play.FIRE);
        Play.choose("Stats");
        assertEquals(101, MenuView.activeScreen);
        assertEquals("200", Play.value("Money"));
        assertEquals("150", Play.value("Experience"));
        assertEquals("2", Play.value("Level"));
        assertEquals("300", Play.value("Next level"));
        assertEquals("100/110", Play.value("Health"));
        assertEquals("5+14", Play.value("Power"));
        // An armor of -2 is shown as "0-2".
        assertEquals("0-2", Play.value("Armor"));
        assertTrue(Play.value("Time").startsWith("1:02:0"));
        assertEquals("13", Play.value("Rating"));
        assertEquals("2/9", Play.value("Levels visited"));
        assertEquals("1/9", Play.value("Levels cleared"));
        assertTrue(Play.screen().contains("Cleared levels|Old Town|Visited levels|Old Town|Harbour|"));
        // Row 3 of the stats screen does not leave it, and Back returns to menu 100.
        Play.choose(3);
        assertEquals(101, MenuView.activeScreen);
        Play.choose("Back");
        assertEquals(100, MenuView.activeScreen);
    }

    @Test
    public void logShowsEntriesScrolledToTheEnd() {
        // Four chapters fill the log with more rows than fit on screen.
        for (int i = 0; i < 4; i++) {
            Play.key('3');
            Play.choose("Begin");
        }
        Play.key(Play.FIRE);
        Play.choose("Log");
        assertEquals(112, MenuView.activeScreen);
        String log = Play.screen();
        assertTrue(log, log.startsWith("Sewers||New chapter|You enter Old Town.||\u0087 Old Town cleared.||New chapter|"));
        assertTrue(MenuView.scrollTop > 0);
        // The log opens scrolled so its last row is the last one visible: scrollTop +
        // visibleRows() equals itemCount.
        assertEquals(MenuView.itemCount, MenuView.scrollTop + MenuView.visibleRows());
        Play.choose(MenuView.selected);
        assertEquals(100, MenuView.activeScreen);
    }

    @Test
    public void chapterCardRunsThePendingCommand() {
        Play.key('3');
        assertEquals(1, MenuView.activeScreen);
        assertEquals("Harbour", Play.label(0));
        // The card names the next level and holds command 2 until Begin.
        assertEquals(2, MenuScreens.pendingCommand);
        // While a command is busy, Begin shows screen 18 instead of running it.
        Engine.commandBusy = true;
        Play.choose("Begin");
        assertEquals(18, MenuView.activeScreen);
        Engine.commandBusy = false;
        MenuView.showScreen(1);
        Play.choose("Begin");
        // Once free, Begin runs the command: play resumes on screen 0, stateFirst takes the
        // command's 2, and pendingCommand is cleared to 0.
        assertEquals(0, MenuView.activeScreen);
        assertEquals(2, Engine.stateFirst);
        assertEquals(0, MenuScreens.pendingCommand);
    }

    @Test
    public void endOfRunRanksByDifficulty() {
        String[] ranks = {"Rookie", "Veteran", "Hero"};
        // Difficulties 1, 2 and 4 give Rookie, Veteran and Hero. Their rank text sits on the row
        // after "Rank" on screen 19.
        int[] difficulties = {1, 2, 4};
        for (int i = 0; i < ranks.length; i++) {
            Game.difficulty = difficulties[i];
            Play.key('4');
            assertEquals(18, MenuView.activeScreen);
            Play.choose(0);
            assertEquals(19, MenuView.activeScreen);
            assertEquals(ranks[i], Play.label(Play.row("Rank") + 1));
            Play.choose(0);
            // Row 0 of the results sets Engine.state to 14. Key '0' reaches the main menu, and
            // Continue resumes for the next pass.
            assertEquals(14, Engine.state);
            Play.key('0');
            assertEquals(3, MenuView.activeScreen);
            Play.choose("Continue");
        }
        // With 19000 points, difficulty 2 ranks Legend instead of Veteran.
        Player.points = 19000;
        Game.difficulty = 2;
        Play.key('4');
        Play.choose(0);
        assertEquals("Legend", Play.label(Play.row("Rank") + 1));
    }

    @Test
    public void afterADeathRetryRestoreOrLeave() {
        Player.money = 50;
        Play.key('5');
        assertEquals(21, MenuView.activeScreen);
        // Retry brings health back to 100 and leaves the money at 50.
        Play.choose("Retry the level");
        assertEquals(0, MenuView.activeScreen);
        assertEquals(100, Player.stats.health);
        assertEquals(50, Player.money);
        Player.money = 70;
        Engine.stateSecond = 7;
        Play.key('5');
        Play.choose("More choices");
        assertEquals(22, MenuView.activeScreen);
        // Going back to the checkpoint sets the money from 70 to 50, stateSecond from 7 to 0 and
        // Engine.state to 3.
        Play.choose("Back to the checkpoint");
        assertEquals(0, MenuView.activeScreen);
        assertEquals(50, Player.money);
        assertEquals(0, Engine.stateSecond);
        assertEquals(3, Engine.state);
        Play.key('5');
        Play.choose("More choices");
        Play.choose("Quit to the main menu");
        assertEquals(3, MenuView.activeScreen);
    }
}
