/*
 * Starts the game by creating the single GameProcess canvas, making it the current display and
 * launching its worker thread, and holds a shared random source. destroyApp saves hi-scores before
 * GameProcess.destroy clears the score array, so that order must stay.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet{
   static Game m_game;
   static GameProcess m_gameProcess; 

   public Game(){
      // create game process thread
      m_game = this;
      m_gameProcess = new GameProcess();
      
      // set display
      Display.getDisplay(m_game).setCurrent(m_gameProcess);
      // start process thread
      m_gameProcess.start();
   }
   
   static Random m_random = new Random();
   
   public static int random(final int nVal){
      int nResult;
      int nBits;
      int nSize = nVal;
      
      if (nSize == 0){
         nSize = 1;
      }
      
      // Rejection loop: a non-negative draw is kept only when its full block of nSize values fits
      // below the int limit (the sum goes negative on overflow), so each result in 0 to nSize-1 is
      // equally likely. nVal 0 is treated as 1 and yields 0.
      do{
         nResult = m_random.nextInt() >>> 1;
         nBits = nResult;
         nResult %= nSize;
      } while (nBits - nResult + (nSize - 1) < 0);
      return nResult;
   }
   
   public void startApp(){
   }

   public void pauseApp(){
   }

   public void destroyApp(final boolean bUnconditional){
      try{
         GameProcess.saveHiScores();
         
         m_gameProcess.destroy();
         m_gameProcess = null;
         notifyDestroyed();
         
         m_game = null;
      }
      catch (Throwable th){
      }
   }
}
