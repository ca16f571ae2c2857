/*
 * Runs a snake-style game on one canvas: a worker thread advances play every m_nSpeed milliseconds
 * through process() and repaints through draw(), while keyPressed steers and commandAction drives
 * the menu, score, settings, help and game-over screens. All state is static and shared between
 * the worker thread and the UI callbacks, with m_nState choosing splash, game or menu behaviour.
 * The snake is a tail cell, an array of body cells ordered oldest to newest, and a head cell, all
 * in meadow-relative pixels. Hi-scores and speed live in one record store record, loaded at
 * construction and saved by Game.destroyApp.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// GameProcess class
class GameProcess extends Canvas
                          implements Runnable, CommandListener
{
   // menu
   static List m_mainMenu;

   static Form m_help;
   static Form m_scores;
   static Form m_settings;
   static Form m_dieScreen;
   
   /**
    * Commands for the game-over and info screens; commandAction tells them apart with equals.
    */
   static Command m_cmdGame;
   static Command m_cmdMenu;

   /**
    * One-digit numeric field; commandAction maps its digit to a tick delay and the delay back to a
    * digit.
    */
   static TextField m_txtSpeed;

   // general
   static boolean m_bProcess;
   static Thread m_thread;
   static Graphics m_graphics;
   static boolean m_bRun;
   /**
    * Time in ms of the last game tick; process() also uses it as the clock for splash timing.
    */
   static long m_lThisTickCount;
   /**
    * Loop index shared by process, draw and destroy in place of a local variable.
    */
   static short m_shCounter;
   static boolean m_bCollision;
   /**
    * Current screen, one of the STATE_ constants declared at the end of the class.
    */
   static int m_nState;

   // constructor
   public GameProcess(){
      try{
         // parameters
         m_shScreenWidth = (short)getWidth();
         m_shScreenHeight = (short)getHeight();
         // Only whole cells are used: e.g. a 130x150 screen gives 16x18 cells, a 128x144 meadow
         // centred with margins of 1 px and 3 px.
         m_shColCount = (short)(m_shScreenWidth / CELL_WIDTH);
         m_shRowCount = (short)(m_shScreenHeight / CELL_HEIGHT);
         m_shMeadowWidth = (short)(m_shColCount * CELL_WIDTH);
         m_shMeadowHeight = (short)(m_shRowCount * CELL_HEIGHT);
         m_shMeadowX = 
            (short)((m_shScreenWidth - m_shMeadowWidth) / 2);
         m_shMeadowY = 
            (short)((m_shScreenHeight - m_shMeadowHeight) / 2);

         m_cmdExit = new Command("Exit", Command.EXIT, 1);

         setCommandListener(this);
         
         // One body entry per grid cell, the most the snake could cover; these arrays must exist
         // before initWorm writes index 0.
         final int nSize = m_shColCount * m_shRowCount;
         m_bodyX = new short[nSize];
         m_bodyY = new short[nSize];
         m_bodyDirection = new byte[nSize];

         // Loads /0.png to /9.png; each image's index is the matching IMG_ constant.
         m_images = new Image[IMG_COUNT];
         for (int i = 0; i < IMG_COUNT; i++){
            m_images[i] = 
               Image.createImage(new StringBuffer().append(PATH).
                                                    append(i).
                                                    append(".png").
                                                    toString());
         }
         
         // Ten ranks, best first; allocated before loadHiScores fills it.
         m_hiScore = new int[10];
         
         // parameters initialisation
         initWorm();

         // menu initialization
         initMenu();
         
         // Runs after allocation so stored scores and speed overwrite the defaults; when nothing
         // is stored yet the zeros and speed 600 remain.
         loadHiScores();
         
         m_nSplashCurrent = 0;
         // In splash state the worker thread times the splash screens until the main menu is
         // shown.
         m_nState = STATE_SPLASH;
      }
      catch (Throwable th){
      }
   }

   /**
    * Builds the menu List and four Forms; each routes its commands to this canvas's commandAction,
    * which tells them apart by the Displayable passed in.
    */
   void initMenu(){
      m_cmdMenu = new Command("Menu", Command.ITEM, 1);
      m_cmdGame = new Command("Replay", Command.ITEM, 2);
      
      m_mainMenu = new List("Menu", List.IMPLICIT);
      m_mainMenu.append("New Game", null);
      m_mainMenu.append("Score", null);
      m_mainMenu.append("Settings", null);
      m_mainMenu.append("Help", null);
      m_mainMenu.append("Exit", null);
      m_mainMenu.setCommandListener(this);

      m_help = new Form("Help");
      m_help.append("Try to eat rabbits and don't eat " +
                 "oneself and walls. Use joystick or 2,8,4,6 keys to " +
                 "control your python and enjoy!");
      m_help.addCommand(m_cmdMenu);
      m_help.setCommandListener(this);
      
      m_scores = new Form("Scores");
      // Placeholder at index 0 that commandAction replaces with delete(0) then append.
      m_scores.append("");
      m_scores.addCommand(m_cmdMenu);
      m_scores.setCommandListener(this);

      m_settings = new Form("Settings");
      m_settings.append(m_txtSpeed = 
         new TextField("Speed", "", 1, TextField.NUMERIC));
      m_settings.addCommand(m_cmdMenu);
      m_settings.setCommandListener(this);
      
      m_dieScreen = new Form("Game over");
      // Placeholder at index 0 that process() replaces with the final score text.
      m_dieScreen.append("");
      m_dieScreen.addCommand(m_cmdMenu);
      m_dieScreen.addCommand(m_cmdGame);
      m_dieScreen.setCommandListener(this);
   }
   
   /**
    * m_bRun is set before the thread starts because run() leaves its loop as soon as it reads
    * false.
    */
   public void start(){
      m_thread = new Thread(this);

      m_bRun = true;
      m_thread.start();
   }

   /**
    * Only clears the flag; run() finishes its current pass and then exits.
    */
   void stop(){
      m_bRun = false;
      m_thread = null;
   }

   /**
    * A game tick runs once more than m_nSpeed ms have passed since the previous one, e.g. at speed
    * 600 a tick at 1000 ms is followed by one at 1601 ms or later, while repainting happens on
    * every pass. Exceptions are swallowed so the loop keeps going.
    */
   public void run(){
      while (m_bRun){
         try{
            final long lStartTime = System.currentTimeMillis();
            if(lStartTime - m_lThisTickCount > m_nSpeed){
               m_bProcess = true;
               
               process();
               // Stamped after process(), so during process() this field still holds the previous
               // tick's time.
               m_lThisTickCount = lStartTime;
            }

            m_bProcess = false;
            Thread.sleep(1);
            
            repaint();
            // Blocks until the pending paint has run, so draw() finishes before the next pass
            // changes state.
            serviceRepaints();
            Thread.yield();
         }
         catch (Throwable th){
         }
      }
   }

   public void paint(final Graphics g){
      // draw() reads the Graphics through this field rather than a parameter.
      m_graphics = g;
           
      draw();
   }

   /**
    * Drops the arrays, images and score text; Game.destroyApp saves hi-scores before calling this
    * since m_hiScore is nulled here.
    */
   public void destroy(){
      m_bodyX = null;
      m_bodyY = null;
      m_hiScore = null;
      
      if (m_images != null){
         for (m_shCounter = (short)m_images.length; 
              m_shCounter-- != 0;
              ){
            m_images[m_shCounter] = null;
         }
         
         m_images = null;
      }
      
      m_sScore = null;
   }
   
   /**
    * Resets the snake to the top row heading right: tail at x 0, one body cell at x 8, head at x
    * 16, all at y 0, with the length counting body cells only. Also places a fresh rabbit.
    */
   void initWorm(){
      m_nDirection = DIR_RIGHT;

      // length of body
      m_shWormLen = 1;

      // initialisation of wormTail
      m_shWormTailX = 0;
      m_shWormTailY = 0;
      
      // initialisation of body
      m_bodyX[0] = CELL_WIDTH;
      m_bodyY[0] = 0;
      m_bodyDirection[0] = DIR_RIGHT;
      
      // initialisation of wormHead
      m_shWormHeadX = (short)(CELL_WIDTH * 2);
      m_shWormHeadY = 0;
      m_nWormHeadImage = IMG_HEAD_RIGHT;
      
      // change image of wormTail
      m_nWormTailImage = IMG_TAIL_RIGHT;

      createRabbit();
      
      m_sScore = "";
   }

   void createRabbit(){
      // Picks a whole cell inside the meadow, e.g. column 5 gives x 40.
      m_shRabbitX = (short)(Game.random(m_shColCount) * CELL_WIDTH);
      m_shRabbitY = (short)(Game.random(m_shRowCount) * CELL_HEIGHT);
   }

   /**
    * One game tick: the tail moves onto the oldest body cell, the body shifts toward the tail
    * unless the snake is growing, the old head becomes the newest body cell, the head steps one
    * cell, then rabbit and collisions are checked. In splash state it instead advances the splash
    * screens by time.
    */
   void process(){
      if (m_nState == STATE_GAME){
         m_bCollision = false;
         
         // save wormTail
         m_shWormTailX = m_bodyX[0];
         m_shWormTailY = m_bodyY[0];
         
         // The tail image follows the direction body cell 0 was left in.
         switch (m_bodyDirection[0]){
            case DIR_UP:
               m_nWormTailImage = IMG_TAIL_UP;
               break;
               
            case DIR_DOWN:
               m_nWormTailImage = IMG_TAIL_DOWN;
               break;
               
            case DIR_LEFT:
               m_nWormTailImage = IMG_TAIL_LEFT;
               break;
               
            case DIR_RIGHT:
               m_nWormTailImage = IMG_TAIL_RIGHT;
               break;
         }
         
         // forming next body
         short shLast = (short)(m_shWormLen - 1);
         // shLast is the newest body index and receives the old head position below; without
         // growth, cells 0 to len-2 shift down one first, and each is checked against the head's
         // cell, where a match means the snake has run into itself and the shift stops.
         if (!m_bEatRabbit){
            for (m_shCounter = 0; m_shCounter < shLast; m_shCounter++){
               if ((m_bodyX[m_shCounter] == m_shWormHeadX) &&
                   (m_bodyY[m_shCounter] == m_shWormHeadY)){
                  m_bCollision = true;
                  break;
               }
               else{
                  m_bodyX[m_shCounter] = m_bodyX[m_shCounter + 1];
                  m_bodyY[m_shCounter] = m_bodyY[m_shCounter + 1];
                  m_bodyDirection[m_shCounter] = 
                     m_bodyDirection[m_shCounter + 1];
               }
            }
         }
         else{
            // Growing tick: nothing shifts, the body gains one cell at the end, and body cell 0
            // stays on the cell the tail just took, which draw() checks for.
            shLast++;
            m_shWormLen++;

            m_bEatRabbit = false;
         }
         m_bodyX[shLast] = m_shWormHeadX;
         m_bodyY[shLast] = m_shWormHeadY;
         // Records the direction the head is about to move; keyPressed tests new turns against
         // this entry.
         m_bodyDirection[shLast] = (byte)m_nDirection;

         // check head direction
         switch (m_nDirection){
            case DIR_UP:
               m_nWormHeadImage = IMG_HEAD_UP;
               m_shWormHeadY -= CELL_HEIGHT;
               break;
               
            case DIR_DOWN:
               m_nWormHeadImage = IMG_HEAD_DOWN;
               m_shWormHeadY += CELL_HEIGHT;
               break;
               
            case DIR_LEFT:
               m_nWormHeadImage = IMG_HEAD_LEFT;
               m_shWormHeadX -= CELL_WIDTH;
               break;
               
            case DIR_RIGHT:
               m_nWormHeadImage = IMG_HEAD_RIGHT;
               m_shWormHeadX += CELL_WIDTH;
               break;
         }
         
         // Eating only sets a flag so the growth happens on the next tick; a new rabbit is placed
         // at once.
         if ((m_shRabbitX == m_shWormHeadX) && 
             (m_shRabbitY == m_shWormHeadY)){
            m_bEatRabbit = true;
            createRabbit();
         }
         
         // wall collision
         m_bCollision = m_bCollision ||
            (m_shWormHeadX >= m_shMeadowWidth) ||
            (m_shWormHeadY >= m_shMeadowHeight) ||
            (m_shWormHeadY < 0) ||
            (m_shWormHeadX < 0);
         
         // die screen
         if (m_bCollision){
            // A collision is a self-hit or the head leaving the meadow, whose meadow-relative
            // range is 0 up to but excluding its width or height; the die screen's single text
            // item is replaced with the score.
            m_dieScreen.delete(0);

            // Points per cell fall as the delay rises: 800 gives 1, 600 gives 3, 400 gives 5, 200
            // gives 7, 100 gives 8; e.g. speed 600 and length 4 scores 12.
            int nScore = (900 - m_nSpeed) / 100;
            nScore *= m_shWormLen;
            m_dieScreen.append(
               new StringBuffer().append("Youre Score: ").
                                  append(nScore).
                                  toString());
            
            addScore(nScore);
            
            // Menu state stops game ticks; the die screen's commands decide what follows.
            m_nState = STATE_MENU;
            Display.getDisplay(Game.m_game).setCurrent(m_dieScreen);
         }
      }
      
      // A zero start time means no splash has been timed yet, so timing starts from this tick's
      // previous-tick stamp.
      if (m_nState == STATE_SPLASH){
         // splash screen
         if (m_lSplashTickCount == 0){
            m_lSplashTickCount = m_lThisTickCount;
         }
         
         // After SPLASH_TIME ms the next splash shows; once SPLASH_COUNT screens have passed the
         // main menu appears.
         if ((m_lThisTickCount - m_lSplashTickCount) > SPLASH_TIME){
            m_lSplashTickCount = m_lThisTickCount;
            m_nSplashCurrent++;
            if (m_nSplashCurrent == SPLASH_COUNT){
               m_nState = STATE_MENU;
               Display.getDisplay(Game.m_game).
                       setCurrent(m_mainMenu);
            }
         }
      }
   }
   
   static String m_sScore = "";
   
   static final String STR_SCORE = "SCORE:";
   
   /**
    * Measured once with the default font so the caption can be centred.
    */
   static final int SCORE_STR_WIDTH = 
      Font.getDefaultFont().stringWidth(STR_SCORE);
   static final int SCORE_STR_HEIGHT = 
      Font.getDefaultFont().getHeight();
   
   static final int SCORE_CLR_CAPTION = 0x00ff0000;
   static final int SCORE_CLR_CAPTION_STR = 0x00000000;
   static final int SCORE_CLR_STR = 0x00000000;
   static final int SCORE_CLR_BACK = 0x0000ff00;
   static final int SCORE_CLR_BORDER = 0x00000000;
   
   static int m_nScoreLen;
   
   static short m_shScoreBoxX;
   static short m_shScoreBoxY;
   static short m_shScoreBoxWidth;
   static short m_shScoreBoxHeight;

   static final int CLR_SPLASH_BACK = 0x00000000;
   static final int CLR_SPLASH_TEXT = 0x00ffffff;
   
   static final String STR_SPLASH_GAMEPROM = "GAMEPROM";
   static final String STR_SPLASH_PLAYFON = "PLAYFON";
   
   /**
    * Widths measured with the default font so draw() can centre each splash caption.
    */
   static final int SPLASH_STR_GAMEPROM_WIDTH = 
      Font.getDefaultFont().stringWidth(STR_SPLASH_GAMEPROM);
   static final int SPLASH_STR_HEIGHT = 
      Font.getDefaultFont().getHeight();
   static final int SPLASH_STR_PLAYFON_WIDTH = 
      Font.getDefaultFont().stringWidth(STR_SPLASH_PLAYFON);
   
   /**
    * Milliseconds each splash screen stays up.
    */
   static final int SPLASH_TIME = 3000;
   
   static int m_nSplashCurrent;
   static final int SPLASH_COUNT = 2;
   
   static final int MIN_TEXT_BORDER_X_DIST = 10;
   static final int MIN_TEXT_BORDER_Y_DIST = 10;
   static final int MIN_CAP_TEXT_BORDER_Y_DIST = 10;

   /**
    * Time the current splash screen started; zero until the first splash tick.
    */
   static long m_lSplashTickCount;
   
   // cell shape
   static final int CELL_WIDTH = 8;
   static final int CELL_HEIGHT = 8;
   // color of back
   static final int CLR_BACK = 0x00000000;
   // width and height of screen
   static short m_shScreenWidth;
   static short m_shScreenHeight;
   // count of column and rows
   static short m_shColCount;
   static short m_shRowCount;
   
   /**
    * Pause in ms taken in keyPressed when a game is started from score state.
    */
   static final int REFRESH = 500;
   
   static short m_shMeadowWidth;
   static short m_shMeadowHeight;
   static short m_shMeadowX;
   static short m_shMeadowY;
   
   static final int CLR_MEADOW = 0x0000ff00;
   
   static final int DIR_UP = 0;
   static final int DIR_DOWN = 1;
   static final int DIR_LEFT = 2;
   static final int DIR_RIGHT = 3;

   /**
    * Number of body cells between head and tail, at least 1; indexes 0 to len-1 of the body arrays
    * are live.
    */
   static short m_shWormLen;
   /**
    * Direction for the next tick; keyPressed sets it and process() applies it.
    */
   static int m_nDirection;
   
   static int m_nWormHeadImage;
   static int m_nWormTailImage;

   // worm body
   static short m_shWormHeadX;
   static short m_shWormHeadY;
   /**
    * Parallel arrays of body cells, index 0 oldest (next to the tail) and len-1 newest (behind the
    * head), plus the direction each cell was left in.
    */
   static short[] m_bodyX;
   static short[] m_bodyY;
   static byte[] m_bodyDirection;

   /**
    * Tail cell, one step behind body cell 0.
    */
   static short m_shWormTailX;
   static short m_shWormTailY;
   
   /**
    * Set when the head lands on the rabbit; the next tick grows the snake instead of shifting it.
    */
   static boolean m_bEatRabbit;
   static short m_shRabbitX;
   static short m_shRabbitY;

   static Image[] m_images;
   static int[] m_hiScore;
   
   static final String PATH = "/";
   
   static final int IMG_COUNT = 10;

   /**
    * Indexes into m_images matching the loaded file numbers; the head and tail groups follow the
    * same order as the DIR_ constants.
    */
   static final int IMG_HEAD_UP = 0;
   static final int IMG_HEAD_DOWN = 1;
   static final int IMG_HEAD_LEFT = 2;
   static final int IMG_HEAD_RIGHT = 3;
   static final int IMG_BODY = 4;
   static final int IMG_TAIL_UP = 5;
   static final int IMG_TAIL_DOWN = 6;
   static final int IMG_TAIL_LEFT = 7;
   static final int IMG_TAIL_RIGHT = 8;
   static final int IMG_RABBIT = 9;
   
   /**
    * Delay in ms between game ticks, so larger is slower; settings choose 800, 600, 400, 200 or
    * 100.
    */
   static int m_nSpeed = 600;

   /**
    * Renders the current state through m_graphics; menu state draws nothing.
    */
   void draw(){
      switch (m_nState){
         case STATE_SPLASH:
            m_graphics.setColor(CLR_SPLASH_BACK);
            m_graphics.fillRect(0, 0, m_shScreenWidth, m_shScreenHeight);
            m_graphics.setColor(CLR_SPLASH_TEXT);
            
            // Splash index 1 shows one caption and any other index the other, each centred on
            // screen.
            if (m_nSplashCurrent == 1){
               m_graphics.drawString(
                  STR_SPLASH_GAMEPROM, 
                  (m_shScreenWidth - SPLASH_STR_GAMEPROM_WIDTH) / 2, 
                  (m_shScreenHeight - SPLASH_STR_HEIGHT) / 2,
                  Graphics.TOP | Graphics.LEFT);
            }
            else{
               m_graphics.drawString(
                  STR_SPLASH_PLAYFON, 
                  (m_shScreenWidth - SPLASH_STR_PLAYFON_WIDTH) / 2, 
                  (m_shScreenHeight - SPLASH_STR_HEIGHT) / 2,
                  Graphics.TOP | Graphics.LEFT);
            }
            break;
            
         case STATE_GAME:
            m_graphics.setColor(CLR_BACK);
            m_graphics.fillRect(0, 0, m_shScreenWidth, m_shScreenHeight);

            // translate
            m_graphics.translate(m_shMeadowX, m_shMeadowY);
            
            // draw meadow
            m_graphics.setColor(CLR_MEADOW);
            // After the translate above, coordinates are meadow-relative like the stored snake and
            // rabbit positions; the translation is undone at the end of this case.
            m_graphics.fillRect(0, 0, m_shMeadowWidth, m_shMeadowHeight);

            // draw body
            for (m_shCounter = m_shWormLen; m_shCounter-- != 1; ){
               // Body cells are drawn from newest down to index 1; index 0 is handled next.
               m_graphics.drawImage(m_images[IMG_BODY], 
                                    m_bodyX[m_shCounter], 
                                    m_bodyY[m_shCounter], 
                                    Graphics.TOP | Graphics.LEFT);
            }
            // On a growing tick body cell 0 shares the tail's cell, so only the tail image goes
            // there.
            if (!((m_bodyX[0] == m_shWormTailX) && 
                  (m_bodyY[0] == m_shWormTailY))){
               m_graphics.drawImage(m_images[IMG_BODY], 
                                    m_bodyX[0], 
                                    m_bodyY[0], 
                                    Graphics.TOP | Graphics.LEFT);
            }
            
            // draw worm
            m_graphics.drawImage(m_images[m_nWormHeadImage], 
                                 m_shWormHeadX, m_shWormHeadY, 
                                 Graphics.TOP | Graphics.LEFT); 
            
            m_graphics.drawImage(m_images[m_nWormTailImage], 
                                 m_shWormTailX, 
                                 m_shWormTailY, 
                                 Graphics.TOP | Graphics.LEFT);

            // draw rabbit
            m_graphics.drawImage(m_images[IMG_RABBIT], 
                                 m_shRabbitX, 
                                 m_shRabbitY, 
                                 Graphics.TOP | Graphics.LEFT);
            
            // return translate
            m_graphics.translate(-m_shMeadowX, -m_shMeadowY);
            break;
            
         // A box with a caption bar 20 px plus one text line high, the caption centred near its
         // top and the score text centred below the bar.
         case STATE_SCORE:
            m_graphics.setColor(SCORE_CLR_BACK);
            m_graphics.fillRect(m_shScoreBoxX, 
                                m_shScoreBoxY,
                                m_shScoreBoxWidth,
                                m_shScoreBoxHeight);
            
            m_graphics.setColor(SCORE_CLR_CAPTION);
            m_graphics.fillRect(m_shScoreBoxX, 
                                m_shScoreBoxY,
                                m_shScoreBoxWidth,
                                20 + SCORE_STR_HEIGHT);
            
            m_graphics.setColor(SCORE_CLR_CAPTION_STR);
            m_graphics.drawString(
               STR_SCORE, 
               m_shScoreBoxX + (m_shScoreBoxWidth - SCORE_STR_WIDTH) / 2, 
               m_shScoreBoxY + MIN_CAP_TEXT_BORDER_Y_DIST, 
               Graphics.TOP | Graphics.LEFT);

            m_graphics.setColor(SCORE_CLR_STR);
            m_graphics.drawString(
               m_sScore, 
               m_shScoreBoxX + (m_shScoreBoxWidth - m_nScoreLen) / 2, 
               m_shScoreBoxY + 20 + SCORE_STR_HEIGHT + 
                  MIN_TEXT_BORDER_Y_DIST, 
               Graphics.TOP | Graphics.LEFT);
            
            m_graphics.setColor(SCORE_CLR_BORDER);
            m_graphics.drawRect(m_shScoreBoxX, 
                                m_shScoreBoxY,
                                m_shScoreBoxWidth,
                                m_shScoreBoxHeight);
            break;

         default:
            break;
      }
   }

   /**
    * Reads the first record of store "hi": ten score ints, then the speed int. A missing store or
    * short record throws and is ignored, keeping current values, though scores read before the
    * failure stay.
    */
   public void loadHiScores() throws Exception{
      try{
         RecordStore rs = RecordStore.openRecordStore("hi", false);
         RecordEnumeration re = rs.enumerateRecords(null, null, false);
         
         DataInputStream dis = 
            new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
         
         // Closing here is fine because the record bytes are already held in memory.
         rs.closeRecordStore();
         
         for (int i = 0; i < m_hiScore.length; i++){
            m_hiScore[i] = dis.readInt();
         }
         
         m_nSpeed = dis.readInt();
         
         dis.close();
      }
      catch (Throwable th){
      }
   }
   
   /**
    * Writes the ten scores and the speed, 44 bytes, to store "hi", creating it if absent. The
    * first existing record is overwritten; in an empty store nextRecordId throws and a new record
    * is added instead. Errors are ignored.
    */
   public static void saveHiScores(){
      try{
         RecordStore rs = RecordStore.openRecordStore("hi", true);

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         
         for (int i = 0; i < m_hiScore.length; i++){
            dos.writeInt(m_hiScore[i]);
         }
         
         dos.writeInt(m_nSpeed);
         
         try{
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            rs.setRecord(re.nextRecordId(), 
                         baos.toByteArray(), 
                         0, 
                         baos.size());
         }
         catch (Exception ex){
            rs.addRecord(baos.toByteArray(), 0, baos.size());
         }
         
         rs.closeRecordStore();
      }
      catch (Throwable th){
      }
   }
   
   /**
    * Inserts at the first rank the score strictly beats, shifting lower ranks down and dropping
    * the last; e.g. 30 into [50, 30, 10, ...] lands at index 2, giving [50, 30, 30, 10, ...]. A
    * score beating no rank is discarded.
    */
   public void addScore(final int nScore){
      for (int i = 0; i < m_hiScore.length; i++){
         if (nScore > m_hiScore[i]){
            System.arraycopy(m_hiScore, i, m_hiScore, i + 1, 
                             m_hiScore.length - 1 - i);
            m_hiScore[i] = nScore;
            return;
         }
      }
   }
   
   /**
    * Dispatches by which screen raised the command; the main menu is IMPLICIT, so a selection
    * arrives here with the chosen index.
    */
   public void commandAction(final Command cmd, final Displayable disp){
      if (disp == m_mainMenu){
         switch (m_mainMenu.getSelectedIndex()){
            case 0:
               // New game: reset the snake, show the canvas and enter game state so ticks start
               // moving it.
               initWorm();
               
               Display.getDisplay(Game.m_game).setCurrent(this);
               m_nState = STATE_GAME;
               break;

            case 1:
               String sScore = "";
               for (int i = 0; i < m_hiScore.length; i++){
                  // Ranks 1 to 9 get a leading space so they line up with rank 10, e.g. " 1. 50"
                  // above "10. 0".
                  if (i < 9){
                     sScore = new StringBuffer().append(sScore).
                                                 append(" ").
                                                 toString();
                  }
                  
                  sScore = 
                     new StringBuffer().append(sScore).
                                        append(i + 1).
                                        append(".").
                                        append(" ").
                                        append(m_hiScore[i]).
                                        append("\n").
                                        toString();
               }
               m_scores.delete(0);
               m_scores.append(sScore);
               
               Display.getDisplay(Game.m_game).setCurrent(m_scores);
               break;
               
            case 2:
               String s;
               // Maps the stored delay to the digit shown; a delay not listed shows 4.
               switch (m_nSpeed){
                  default:
                  case 100:
                     s = "4";
                     break;
                     
                  case 200:
                     s = "3";
                     break;

                  case 400:
                     s = "2";
                     break;

                  case 600:
                     s = "1";
                     break;
                     
                  case 800:
                     s = "0";
                     break;
               }
               m_txtSpeed.setString(s);
               
               Display.getDisplay(Game.m_game).setCurrent(m_settings);
               break;

            case 3:
               Display.getDisplay(Game.m_game).setCurrent(m_help);
               break;
               
            case 4:
               Game.m_game.destroyApp(false);
               break;
         }
      }

      if ((disp == m_help) || (disp == m_scores)){
         if (cmd.equals(m_cmdMenu)){
            Display.getDisplay(Game.m_game).setCurrent(m_mainMenu);
         }
      }
      
      if (disp == m_settings){
         if (cmd.equals(m_cmdMenu)){
            // Stays -1 when the field is empty or not a number.
            int nDigit = -1;
            try{
               nDigit = Integer.parseInt(m_txtSpeed.getString());
            }
            catch (NumberFormatException ex){
            }
            // Digits 0 to 3 pick 800, 600, 400 or 200 ms; any other parsed value picks 100.
            switch (nDigit){
               // no digit typed: the speed stays
               case -1:
                  break;

               case 0:
                  m_nSpeed = 800;
                  break;
                  
               case 1:
                  m_nSpeed = 600;
                  break;

               case 2:
                  m_nSpeed = 400;
                  break;

               case 3:
                  m_nSpeed = 200;
                  break;
                  
               default:
                  m_nSpeed = 100;
                  break;
            }
            
            Display.getDisplay(Game.m_game).setCurrent(m_mainMenu);
         }
      }
      
      if (disp == m_dieScreen){
         if (cmd.equals(m_cmdMenu)){
            Display.getDisplay(Game.m_game).setCurrent(m_mainMenu);
         }
         // Replay restarts exactly as New Game does.
         if (cmd.equals(m_cmdGame)){
            initWorm();
            
            Display.getDisplay(Game.m_game).setCurrent(this);
            m_nState = STATE_GAME;
         }
      }
   }

   static Command m_cmdExit;
   
   /**
    * Any key skips a splash screen, arrows or 2/4/6/8 steer during play, and any key in score
    * state starts a new game.
    */
   public void keyPressed(final int keyCode){
      switch (m_nState){
         case STATE_SPLASH:
            m_nSplashCurrent++;
            if (m_nSplashCurrent == SPLASH_COUNT){
               m_nState = STATE_MENU;
               Display.getDisplay(Game.m_game).
                       setCurrent(m_mainMenu);
            }
            
            break;
            
         case STATE_GAME:
            // Game actions are tried first; keys mapped to none of the four directions fall
            // through to the numeric keypad.
            switch (getGameAction(keyCode)){
               case Canvas.LEFT:
                  // Turns are tested against the last move's direction, not m_nDirection, so two
                  // quick presses in one tick cannot reverse the snake: moving right, Up then Left
                  // leaves Up.
                  if (m_bodyDirection[m_shWormLen - 1] != DIR_RIGHT){
                     m_nDirection = DIR_LEFT;
                  }
                  break;
                  
               case Canvas.RIGHT:
                  if (m_bodyDirection[m_shWormLen - 1] != DIR_LEFT){
                     m_nDirection = DIR_RIGHT;
                  }
                  break;
                  
               case Canvas.UP:
                  if (m_bodyDirection[m_shWormLen - 1] != DIR_DOWN){
                     m_nDirection = DIR_UP;
                  }
                  break;
                  
               case Canvas.DOWN:
                  if (m_bodyDirection[m_shWormLen - 1] != DIR_UP){
                     m_nDirection = DIR_DOWN;
                  }
                  break;
                  
               default:
                  switch (keyCode){
                     case KEY_NUM4:
                        if (m_bodyDirection[m_shWormLen - 1] != DIR_RIGHT){
                           m_nDirection = DIR_LEFT;
                        }
                        break;
                        
                     case KEY_NUM6:
                        if (m_bodyDirection[m_shWormLen - 1] != DIR_LEFT){
                           m_nDirection = DIR_RIGHT;
                        }
                        break;

                     case KEY_NUM2:
                        if (m_bodyDirection[m_shWormLen - 1] != DIR_DOWN){
                           m_nDirection = DIR_UP;
                        }
                        break;
                        
                     case KEY_NUM8:
                        if (m_bodyDirection[m_shWormLen - 1] != DIR_UP){
                           m_nDirection = DIR_DOWN;
                        }
                        break;
                  }
                  break;
            }
            break;
            
         case STATE_SCORE:
            // The state switches before the REFRESH pause, so the worker thread already ticks
            // during it.
            initWorm();
            m_nState = STATE_GAME;
            
            try{
               Thread.sleep(REFRESH);
            }
            catch (Throwable th){
            }
            break;
      }
   }
   
   /**
    * Screen states held in m_nState.
    */
   static final int STATE_SPLASH = 1;
   static final int STATE_GAME = 2;
   static final int STATE_SCORE = 3;
   static final int STATE_MENU = 4;
}
