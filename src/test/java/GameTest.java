/*
 * Boots the Game midlet once in MicroEmulator's headless host, stops its own loop, and then drives
 * the game by hand. Each test calls process() for single ticks and keyPressed() or commandAction()
 * for input, then checks the public static fields of GameProcess. Those statics and the display
 * state carry over from test to test, so the tests depend on running in name order. Job 1 must
 * still find the splash screen, and job 6 ends with Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The jobs of ../shared/JOBS.md, run in MicroEmulator's windowless host.
// The host is started once; the tests run in name order, Exit last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest{
   /**
    * Captured once in startHost; job 6 still calls loadHiScores on it after Exit has cleared
    * Game's own references.
    */
   static GameProcess m_gp;

   @BeforeClass
   public static void startHost() throws Exception{
      org.microemu.app.Headless.main(
         new String[]{"--usesystemclassloader", "Game"});
      // Polls at most 500 times at 10 ms, about five seconds, and carries on even if m_bRun never
      // turns true.
      for (int i = 0; i < 500 && !GameProcess.m_bRun; i++){
         Thread.sleep(10);
      }
      m_gp = Game.m_gameProcess;
      // the tests step the game themselves
      m_gp.stop();
      Thread.sleep(100);
   }

   static Displayable current() throws Exception{
      return Display.getDisplay(Game.m_game).getCurrent();
   }

   /**
    * Screen changes may land after the call that caused them, so this polls up to 200 times at 10
    * ms before the final assertSame.
    */
   static void waitFor(final Displayable disp) throws Exception{
      for (int i = 0; i < 200 && current() != disp; i++){
         Thread.sleep(10);
      }
      assertSame(disp, current());
   }

   /**
    * Acts as if the user picked the item; the indices follow the menu order checked in job 1: 0
    * New Game, 1 Score, 2 Settings, 3 Help, 4 Exit.
    */
   static void select(final int nItem) throws Exception{
      GameProcess.m_mainMenu.setSelectedIndex(nItem, true);
      m_gp.commandAction(List.SELECT_COMMAND, GameProcess.m_mainMenu);
   }

   static String text(final Form form){
      // Expects a StringItem as the form's first item; any other item type throws
      // ClassCastException.
      return ((StringItem)form.get(0)).getText();
   }

   // a new game with the rabbit in the bottom row, out of the way
   static void newGame() throws Exception{
      select(0);
      waitFor(m_gp);
      // With the rabbit parked at x 0 in the last row, the worm's path along the top row never
      // meets it.
      GameProcess.m_shRabbitX = 0;
      GameProcess.m_shRabbitY =
         (short)((GameProcess.m_shRowCount - 1) * GameProcess.CELL_HEIGHT);
   }

   static void steps(final int nCount){
      for (int i = 0; i < nCount; i++){
         // Each call is exactly one game tick, because startHost stopped the host's own loop.
         m_gp.process();
      }
   }

   static void backToMenu(final Form form) throws Exception{
      m_gp.commandAction(GameProcess.m_cmdMenu, form);
      waitFor(GameProcess.m_mainMenu);
   }

   // up into the top wall, then Menu from the game over screen
   static void endGame(final String sScore) throws Exception{
      // Precondition: the head is in the top row (y 0) and moving right, as newGame leaves it, so
      // turning up hits the wall on the next tick.
      m_gp.keyPressed(Canvas.KEY_NUM2);
      steps(1);
      waitFor(GameProcess.m_dieScreen);
      assertEquals(sScore, text(GameProcess.m_dieScreen));
      backToMenu(GameProcess.m_dieScreen);
   }

   static void assertHead(final int nX, final int nY){
      assertEquals(nX, GameProcess.m_shWormHeadX);
      assertEquals(nY, GameProcess.m_shWormHeadY);
   }

   @Test
   public void job1StartShowsSplashesThenMenu() throws Exception{
      // Needs the host still on the first splash, so this test must run before every other one.
      waitFor(m_gp);
      assertEquals(GameProcess.STATE_SPLASH, GameProcess.m_nState);
      m_gp.keyPressed(Canvas.KEY_NUM5);
      assertEquals(1, GameProcess.m_nSplashCurrent);
      assertSame(m_gp, current());
      m_gp.keyPressed(Canvas.KEY_NUM5);
      waitFor(GameProcess.m_mainMenu);
      final String[] items = 
         {"New Game", "Score", "Settings", "Help", "Exit"};
      assertEquals(items.length, GameProcess.m_mainMenu.size());
      for (int i = 0; i < items.length; i++){
         assertEquals(items[i], GameProcess.m_mainMenu.getString(i));
      }
   }

   @Test
   public void job2NewGameSteersAndEndsAtTheWall() throws Exception{
      newGame();
      assertEquals(GameProcess.STATE_GAME, GameProcess.m_nState);
      // A fresh worm is tail x 0, body[0] x 8 and head x 16 in the top row, and it moves 8 pixels
      // per tick.
      assertEquals(0, GameProcess.m_shWormTailX);
      assertEquals(8, GameProcess.m_bodyX[0]);
      assertHead(16, 0);
      steps(1);
      assertHead(24, 0);
      m_gp.keyPressed(Canvas.KEY_NUM8);
      steps(1);
      assertHead(24, 8);
      m_gp.keyPressed(Canvas.KEY_NUM6);
      // After turning right at x 24, colCount minus 4 steps of 8 pixels bring the head to 8 ×
      // (colCount − 1), the last column; the next step crosses the right wall.
      steps(GameProcess.m_shColCount - 4);
      assertEquals(GameProcess.STATE_GAME, GameProcess.m_nState);
      steps(1);
      waitFor(GameProcess.m_dieScreen);
      assertEquals("Youre Score: 3", text(GameProcess.m_dieScreen));
      assertEquals(3, GameProcess.m_hiScore[0]);
      // Play again from the game over screen resets the worm to its start, with the head back at
      // (16, 0).
      m_gp.commandAction(GameProcess.m_cmdGame, GameProcess.m_dieScreen);
      waitFor(m_gp);
      assertEquals(GameProcess.STATE_GAME, GameProcess.m_nState);
      assertHead(16, 0);
      endGame("Youre Score: 3");
   }

   @Test
   public void job2TurnStraightBackIsIgnored() throws Exception{
      newGame();
      // Left would reverse the current rightward move, so it is ignored and the head still
      // advances to x 24.
      m_gp.keyPressed(Canvas.KEY_NUM4);
      steps(1);
      assertHead(24, 0);
      m_gp.keyPressed(Canvas.KEY_NUM8);
      steps(1);
      assertHead(24, 8);
      // left, then up within one tick: up is back against the last move
      m_gp.keyPressed(Canvas.KEY_NUM4);
      m_gp.keyPressed(Canvas.KEY_NUM2);
      steps(1);
      assertHead(16, 8);
   }

   @Test
   public void job2EatingGrowsByOne() throws Exception{
      newGame();
      // The rabbit sits one cell ahead and is eaten on the next tick; it is then moved to (24, 8),
      // off the top-row path.
      GameProcess.m_shRabbitX = 24;
      GameProcess.m_shRabbitY = 0;
      steps(1);
      GameProcess.m_shRabbitY = 8;
      steps(2);
      assertEquals(2, GameProcess.m_shWormLen);
      assertHead(40, 0);
      // Growth holds the tail back one tick: without eating, three steps would put it at x 24, not
      // 16.
      assertEquals(16, GameProcess.m_shWormTailX);
      assertEquals(24, GameProcess.m_bodyX[0]);
      assertEquals(32, GameProcess.m_bodyX[1]);
   }

   @Test
   public void job2RunningIntoWallOrSelfEndsTheGame() throws Exception{
      newGame();
      endGame("Youre Score: 3");

      // grow to five along the second row, then turn back into it
      newGame();
      // Turning down at once moves the head to (16, 8); the rabbit is then placed one cell ahead
      // for each of four ticks, so the length goes from 1 to 5.
      m_gp.keyPressed(Canvas.KEY_NUM8);
      steps(1);
      m_gp.keyPressed(Canvas.KEY_NUM6);
      for (int i = 0; i < 4; i++){
         GameProcess.m_shRabbitX = (short)(GameProcess.m_shWormHeadX + 8);
         GameProcess.m_shRabbitY = 8;
         steps(1);
      }
      GameProcess.m_shRabbitX = 0;
      steps(1);
      assertEquals(5, GameProcess.m_shWormLen);
      m_gp.keyPressed(Canvas.KEY_NUM8);
      steps(1);
      m_gp.keyPressed(Canvas.KEY_NUM4);
      steps(1);
      m_gp.keyPressed(Canvas.KEY_NUM2);
      steps(1);
      assertEquals(GameProcess.STATE_GAME, GameProcess.m_nState);
      steps(1);
      waitFor(GameProcess.m_dieScreen);
      // The score here is 15 with length 5, against 3 for length 1 at the same speed digit.
      assertEquals("Youre Score: 15", text(GameProcess.m_dieScreen));
      backToMenu(GameProcess.m_dieScreen);
   }

   @Test
   public void job3ScoreShowsTheTable() throws Exception{
      // A fresh table keeps scores from earlier games out of this check.
      GameProcess.m_hiScore = new int[10];
      m_gp.addScore(12);
      select(1);
      waitFor(GameProcess.m_scores);
      final String s = text(GameProcess.m_scores);
      // Each line is the rank padded to two characters, a dot, a space and the score.
      assertTrue(s, s.startsWith(" 1. 12\n 2. 0\n"));
      assertTrue(s, s.endsWith(" 9. 0\n10. 0\n"));
      backToMenu(GameProcess.m_scores);
   }

   @Test
   public void job3TableKeepsTheTenBestFirst() throws Exception{
      GameProcess.m_hiScore = new int[10];
      for (int i = 1; i <= 11; i++){
         // Odd i gives 12 − i and even i gives i, so the values 1 to 11 each arrive once in mixed
         // order; only 1 falls off the ten-entry table.
         m_gp.addScore(i % 2 == 0 ? i : 12 - i);
      }
      final int[] best = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
      for (int i = 0; i < best.length; i++){
         assertEquals(best[i], GameProcess.m_hiScore[i]);
      }
   }

   /**
    * Returns the speed field's text as it is shown when Settings opens.
    */
   static String openSettings() throws Exception{
      select(2);
      waitFor(GameProcess.m_settings);
      return GameProcess.m_txtSpeed.getString();
   }

   // a digit typed in the open Settings, then Menu
   static void setSpeed(final String sDigit) throws Exception{
      GameProcess.m_txtSpeed.setString(sDigit);
      backToMenu(GameProcess.m_settings);
   }

   @Test
   public void job4SettingsSetsTheSpeed() throws Exception{
      assertEquals("1", openSettings());
      setSpeed("3");
      assertEquals(200, GameProcess.m_nSpeed);
      newGame();
      // At digit 3 the same wall crash scores 7 instead of 3.
      endGame("Youre Score: 7");
      openSettings();
      setSpeed("1");
      openSettings();
      setSpeed("");
      // An empty entry leaves the speed at 600, the value digit 1 had just set.
      assertEquals(600, GameProcess.m_nSpeed);
   }

   @Test
   public void job4SpeedDigitBothWays() throws Exception{
      // Digits 0 to 4 map to 800, 600, 400, 200 and 100; digit 9 also gives 100 and is shown again
      // as 4.
      final int[] speeds = {800, 600, 400, 200, 100, 100};
      final String[] shown = {"0", "1", "2", "3", "4", "4"};
      for (int i = 0; i < speeds.length; i++){
         openSettings();
         setSpeed(i < 5 ? String.valueOf(i) : "9");
         assertEquals(speeds[i], GameProcess.m_nSpeed);
         assertEquals(shown[i], openSettings());
      }
      // The loop ends with Settings open; this closes it and restores digit 1 for later tests.
      setSpeed("1");
   }

   @Test
   public void job5HelpShowsTheKeys() throws Exception{
      select(3);
      waitFor(GameProcess.m_help);
      // Greater than 0 rather than ≥ 0, so the phrase must appear after the start of the text.
      assertTrue(text(GameProcess.m_help).indexOf("2,8,4,6 keys") > 0);
      backToMenu(GameProcess.m_help);
   }

   @Test
   public void job6ExitSavesTopTenAndSpeed() throws Exception{
      GameProcess.m_hiScore = new int[10];
      m_gp.addScore(21);
      m_gp.addScore(14);
      GameProcess.m_nSpeed = 400;
      select(4);
      // Exit clears both static references.
      assertNull(Game.m_game);
      assertNull(Game.m_gameProcess);

      // Clearing the fields before reloading shows the values come back from storage, not from
      // memory.
      GameProcess.m_hiScore = new int[10];
      GameProcess.m_nSpeed = 0;
      m_gp.loadHiScores();
      assertEquals(21, GameProcess.m_hiScore[0]);
      assertEquals(14, GameProcess.m_hiScore[1]);
      assertEquals(0, GameProcess.m_hiScore[2]);
      assertEquals(400, GameProcess.m_nSpeed);
   }
}
