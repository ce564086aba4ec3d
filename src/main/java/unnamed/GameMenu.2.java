/*
 * Runs the menu side of the game once per frame and turns menu commands into screen changes.
 * advanceState first works through a ring buffer of numbered loading tasks for up to 100 ms per
 * frame, which build fonts, images, sound tables, records and the shared label arrays. It then
 * branches on the top of the state stack to run intro waits, screen updates and blink timers.
 * onSelect and onEvent take the command id of the active screen and the label array that was
 * picked, compare it by reference with the arrays filled by task 36, and then open screens, save
 * settings and records, or reset the career. Many steps use BaseScreen members or cast this to
 * GameCanvas.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Final menu controller that is driven by advanceState each frame and by onSelect and onEvent for
 * input. It works through the state stack and screen ids inherited from BaseScreen.
 */
public final class GameMenu extends BaseScreen implements Runnable, PlayerListener {

  /**
   * Fixed permutation of 0..9, set only by the one-argument constructor.
   */
  private int[] rowOrder;
  /**
   * Set to -1 by the two-boolean constructor.
   */
  protected int musicState;
  private int menuIndex;
  private int menuOffset;
  private int menuCount;
  /**
   * Task 1 points this and the other style fields below at one shared font built with id 72. The
   * exception is listPage, which uses id 41.
   */
  private BitmapFont accentStyle;
  private BitmapFont defaultStyle;
  private BitmapFont footerRow;
  private BitmapFont titleFont;
  private Image introImage;
  /**
   * The label arrays come from GameCanvas.getText in task 36. onSelect and onEvent compare the
   * chosen source to them by identity, so a screen must pass back the same array object it was
   * given.
   */
  private char[] selectLabel;
  private char[] backLabel;
  private char[] footerText;
  private char[] yesLabel;
  private char[] noLabel;
  private char[] exitLabel;
  private char[] pauseLabel;
  private char[] deleteLabel;
  private char[] scrollUpHint;
  private char[] scrollDownHint;
  /**
   * Holds the name being entered. An empty array means no name, "RIDER" is used for a fresh rider,
   * and savedName is used when continuing.
   */
  private char[] playerName;
  /**
   * lastFrameTime always takes the old currentFrameTime before currentFrameTime is refreshed, so
   * the pair spans exactly one frame.
   */
  private long lastFrameTime;
  private long currentFrameTime;
  /**
   * Frame countdown used in states 3 and 9. Menu music starts on the frame it drops to 1.
   */
  private int navCount;
  /**
   * Ring buffer of task ids. queueHead indexes the next task and queueCount says how many remain.
   * The array is set to null once the count reaches zero.
   */
  private int[] queue;
  private int queueHead;
  private int queueCount;
  private int queueTotal;
  private int taskTotal;
  private BitmapFont textFont;
  private BitmapFont listPage;
  private BitmapFont counterFont;
  private BitmapFont listRow;
  /**
   * Running sum of every frameDelta value seen by advanceState.
   */
  public int elapsedTotal;
  BitmapFont garageSet;
  Image backgroundImage;
  int menuPosition;
  boolean needsRepaint;

  /**
   * The loading queue runs before the state branch. This lets resources loaded in this frame be
   * used by the state code in the same frame.
   */
  public final void advanceState(int frameMillis) {
    int elapsed = frameDelta();
    elapsedTotal += elapsed;
    lastFrameTime = currentFrameTime;
    currentFrameTime = System.currentTimeMillis();

    // Anything thrown is swallowed. A task that throws skips the queueHead advance below, so the
    // same task runs again on the next frame.
    try {

      // When nothing is queued, queueTotal is reset to 0 in the else branch.
      if(queueCount > 0) {

        // run queued loading tasks for at most 100 ms per frame
        long tStart = System.currentTimeMillis();
        // A do-while always runs at least one task per frame, even if that task alone takes more
        // than 100 ms.
        do {
          int task = queue[queueHead];
          switch(task) {

            // Task 0 loads resource group 0. It counts as a language reload when the top state is
            // 7 or 8.
            case 0:
              {
                GameCanvas.prepareResources();

                boolean reloadingLanguage = peekState() == 8 || peekState() == 7;

                GameCanvas.loadResources(0, reloadingLanguage);
              }
              break;

            case 1:
              // Task 1 performs one-time setup and marks the screen initialized before everything
              // else.
              super.initialized = true;
              ((MIDlet)AppHolder.midlet).getAppProperty("UNITYDEMOMODE");

              // square roots of 0..256 in 16.16 fixed point
              BitmapFont.sqrtTable = new long[] { 0L, 65536L, 92682L, 113512L, 131072L, 146543L, 160530L, 173392L,
                  185364L, 196608L, 207243L, 217358L, 227023L, 236293L, 245213L, 253820L, 262144L,
                  270212L, 278046L, 285665L, 293086L, 300324L, 307391L, 314300L, 321060L, 327680L,
                  334169L, 340535L, 346784L, 352922L, 358955L, 364889L, 370728L, 376476L, 382137L,
                  387716L, 393216L, 398640L, 403991L, 409272L, 414486L, 419635L, 424722L, 429748L,
                  434717L, 439629L, 444487L, 449292L, 454047L, 458752L, 463410L, 468021L, 472587L,
                  477109L, 481589L, 486028L, 490427L, 494786L, 499107L, 503392L, 507640L, 511853L,
                  516031L, 520176L, 524288L, 528368L, 532417L, 536435L, 540424L, 544383L, 548314L,
                  552216L, 556091L, 559940L, 563762L, 567558L, 571330L, 575076L, 578798L, 582497L,
                  586172L, 589824L, 593454L, 597061L, 600647L, 604212L, 607756L, 611279L, 614782L,
                  618265L, 621729L, 625174L, 628599L, 632006L, 635395L, 638766L, 642119L, 645455L,
                  648773L, 652075L, 655360L, 658629L, 661881L, 665118L, 668339L, 671544L, 674734L,
                  677910L, 681070L, 684216L, 687347L, 690465L, 693568L, 696657L, 699733L, 702795L,
                  705844L, 708880L, 711903L, 714913L, 717911L, 720896L, 723869L, 726829L, 729778L,
                  732715L, 735640L, 738553L, 741455L, 744346L, 747225L, 750094L, 752951L, 755798L,
                  758634L, 761460L, 764275L, 767079L, 769874L, 772658L, 775432L, 778197L, 780952L,
                  783697L, 786432L, 789158L, 791875L, 794582L, 797280L, 799969L, 802649L, 805320L,
                  807982L, 810636L, 813280L, 815917L, 818544L, 821164L, 823775L, 826378L, 828972L,
                  831559L, 834137L, 836708L, 839270L, 841825L, 844372L, 846912L, 849444L, 851968L,
                  854485L, 856994L, 859497L, 861991L, 864479L, 866960L, 869433L, 871900L, 874359L,
                  876812L, 879258L, 881697L, 884129L, 886555L, 888974L, 891386L, 893792L, 896191L,
                  898584L, 900971L, 903351L, 905726L, 908093L, 910455L, 912811L, 915160L, 917504L,
                  919842L, 922173L, 924499L, 926819L, 929133L, 931442L, 933744L, 936041L, 938333L,
                  940619L, 942899L, 945174L, 947443L, 949707L, 951965L, 954219L, 956466L, 958709L,
                  960946L, 963179L, 965406L, 967627L, 969844L, 972056L, 974263L, 976464L, 978661L,
                  980853L, 983040L, 985222L, 987399L, 989572L, 991740L, 993903L, 996061L, 998215L,
                  1000364L, 1002508L, 1004648L, 1006783L, 1008914L, 1011040L, 1013162L, 1015279L,
                  1017392L, 1019501L, 1021605L, 1023705L, 1025801L, 1027892L, 1029979L, 1032062L,
                  1034141L, 1036215L, 1038286L, 1040352L, 1042414L, 1044472L, 1046526L, 1048576L };

              long currentTime = System.currentTimeMillis();

              // The generator is created with seed 0 only when absent. It is then reseeded with
              // the clock, so each start gives a different sequence.
              if(BitmapFont.random == null)
                BitmapFont.random = new Random(0L);

              BitmapFont.random.setSeed(currentTime);

              initSettings();
              playerName = new char[0];

              // Option 17 starts off. Command 1 in onEvent later sets it from the yes or no
              // answer.
              setOption(17, false);

              // Registers twenty fixed codes through addCheatCode.
              addCheatCode("#1983");
              addCheatCode("#8463");
              addCheatCode("#1989");
              addCheatCode("#6736");
              addCheatCode("#2345");
              addCheatCode("#8740");
              addCheatCode("#8741");
              addCheatCode("#8742");
              addCheatCode("#8743");
              addCheatCode("#8744");
              addCheatCode("#8745");
              addCheatCode("#8746");
              addCheatCode("#8747");
              addCheatCode("#8748");
              addCheatCode("#8749");
              addCheatCode("#9668");
              addCheatCode("#8786");
              addCheatCode("#3242");
              addCheatCode("#2667");
              addCheatCode("#2666");

              // Stays -1 until a language is assigned. The langCodes lookups in onEvent need a
              // non-negative index.
              BitmapFont.currentLanguage = -1;

              applySettings();

              inputDelay = 8;

              // A chained assignment makes textFont and accentStyle the same object. counterFont,
              // footerRow, defaultStyle, listRow and titleFont then reuse it.
              textFont = accentStyle = new BitmapFont(72, false);

              listPage = new BitmapFont(41, false);

              counterFont = textFont;

              footerRow = textFont;
              defaultStyle = footerRow;
              listRow = textFont;
              titleFont = counterFont;

              // Row spacing is the row font height plus 10 pixels. For example, a font 14 pixels
              // high gives 24.
              super.lineHeight = listRow.getHeight() + 10;

              initMenus();
              break;

            // Task 2 loads only the splash image. Task 4 reloads menu resources and frees images
            // first.
            case 2:
            case 4: {
                if(task == 2) {
                  backgroundImage = BitmapFont.loadImage("/splash.png");
                } else {

                  boolean reloadingLanguage = peekState() == 8 || peekState() == 7;
                  GameCanvas.loadResources(1, reloadingLanguage);

                  // On a language reload, pack slot 2 is cleared if it is loaded.
                  if(reloadingLanguage && BitmapFont.isLoaded(2)) {
                    BitmapFont.packs[2] = null;
                  }

                  BitmapFont.freeImages();

                  loadMenuPack("/menuparts.png,/motogplogo.png,/menuicons.png");

                  // The riders and garage packs are loaded only when absent, so later runs of task
                  // 4 keep them.
                  if(super.ridersMenu == null)
                    super.ridersMenu = BitmapFont.loadPack("/ridersmenu.uspac", "/ridersmenuflags.png,/fontrider.png,/riders.png,/logos.png");

                  if(garageSet == null)
                    garageSet = BitmapFont.loadPack("/garage.uspac", "/garage.png");
                }
              }
              break;

            // Task 3 sets up audio tables with one player and six sound slots, each with a loop
            // count of 1. A playerSounds value of -1 means no sound is assigned.
            case 3:
              {
                players = new Player[1];
                playerSounds = new int[1];
                soundData = new byte[6][];
                soundTypes = new String[6];

                for(int i = 0; i < 1; i++)
                  playerSounds[ i ] = -1;

                soundLoops = new int[6];

                for(int i = 0; i < 6; ++i)
                  soundLoops[i] = 1;

                playerVolumes = new int[players.length];
                playerPaused = new boolean[players.length];

                for(int i = 0; i < players.length; ++i)
                  playerPaused[i] = false;

                soundLock = new Object();

                // pairs of resource name and content type
                String[] sfx = new String[]{"?90?","audio/midi","?91?","audio/midi","?92?","audio/midi","?93?","audio/midi","?94?","audio/midi","?95?","audio/midi","",""};

                // Steps through the first twelve entries in pairs. The slot is i >> 1, so i = 4
                // loads the sound into slot 2 with the type taken from sfx[5]. Slots that are
                // already loaded are skipped.
                for(int i = 0; i < 12; i += 2) {

                  if(sfx[i] != "")
                    if(!isSoundLoaded(i >> 1)) {

                      byte[] soundBytes = BitmapFont.readResource(sfx[i]);
                      String contentType = sfx[i + 1];
                      loadSound(new ByteArrayInputStream(soundBytes), contentType, i >> 1);
                    }
                }
              }
              break;

            // These ids are handled by loadTask, which receives the id unchanged.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 38:

              loadTask(task);
              break;

            // Task 34 loads records and then fills any zero entry in currentPoints with ten times
            // rider stat 2. For example, a stat of 8 gives 80.
            case 34:
              {
                loadRecords();

                for(int i = 0; i < 18; ++i) {

                  if(super.currentPoints[i] == 0) {
                    super.currentPoints[i] = 10 * GameCanvas.getRiderStat(GameCanvas.riders[i], 2);
                  }
                }

                // riderStats is built only if the records did not supply it. Column 0 is ten times
                // stat 2, and columns 1 to 3 are ten times skills 1 to 3; the *100/100 leaves the
                // value unchanged.
                if(super.riderStats == null) {
                  super.riderStats = new int[18][];

                  for(int i = 0; i < 18; ++i) {
                    super.riderStats[i] = new int[4];

                    super.riderStats[i][0] = 10 * GameCanvas.getRiderStat(GameCanvas.riders[i], 2);

                    for(int x = 1; x < 4; ++x)
                      super.riderStats[i][x] = 10 * GameCanvas.getRiderSkill(GameCanvas.riders[i], x) * 100 / 100;
                  }
                }
              }
              break;

            case 35:
              loadTeams();
              break;

            // Task 36 fills the label arrays that the command handlers test against.
            case 36: {

                selectLabel = GameCanvas.getText(47);
                backLabel = GameCanvas.getText(51);

                footerText = GameCanvas.getText(47);
                yesLabel = GameCanvas.getText(47);
                noLabel = GameCanvas.getText(48);
                exitLabel = GameCanvas.getText(48);

                pauseLabel = GameCanvas.getText(52);
                deleteLabel = GameCanvas.getText(49);
                scrollUpHint = GameCanvas.getText(54);
                scrollDownHint = GameCanvas.getText(55);

              }break;

            // Task 37 loads the font images for ids 72 and 41, then builds defaultFont from id 72.
            case 37:

              BitmapFont.loadFonts(new int[]{ 72 }, "?02?","?03?");
              BitmapFont.loadFonts(new int[]{ 41 }, "?00?","?01?");
              defaultFont = new BitmapFont(72,false);

              break;

            case 40:
              super.standingsPack = BitmapFont.loadPack("/standings.uspac", "/standings.png");
              break;

            default:
              break;
          }

          // Moving the head modulo the buffer length wraps it. With length 8, head 7 becomes 0.
          queueHead = (queueHead + 1) % queue.length;

          // When the count reaches zero, the buffer is released and the loop ends even if time is
          // left.
          if(--queueCount <= 0) {
            queueCount = 0;
            queue = null;
            break;
          }

        } while(System.currentTimeMillis() - tStart < 100);
      } else {
        queueTotal = 0;
      }

      switch(peekState()) {

        // State 0 loads the intro image and replaces itself with state 1 in the same frame.
        case 0:
          introImage = BitmapFont.loadImage("?04?");

          replaceTop(1);
          return;

        case 1:
        case 2:
        case 7:
          // When computeRatio returns -4096, the intro image is dropped and state 3 takes over. In
          // game mode 2, screen 22 then opens straight away.
          if(computeRatio() == -4096) {

            introImage = null;

            replaceTop(3);

            if(super.gameMode == 2) {
              openScreen(22);
              return;
            }
          }
          break;

        case 3:
        case 9:
          {

            // The countdown stops at 0. For example, 3 becomes 2, then 1 (music starts), then 0.
            if(navCount > 0) {

              --navCount;
              if(navCount == 1) {
                playMenuMusic();
              }
            }

            // The screen is updated first. The current screen id and font are then read for
            // dispatch.
            updateScreen(elapsed);

            int menuId = screenId;
            BitmapFont screenMenu = screenFont;

            switch(menuId) {

              case 4:
                handleScreen(screenMenu, menuId);
                return;

              case 19:
              case 24:
              case 21:
              case 25:
              case 26:
              case 18:
                handleScreen(screenMenu, menuId);
                return;

              // Screen 22 adds 143 per frame while blinking is enabled. The timer passes 600 on
              // the fifth frame (715), then resets to 0 and toggles blinkOn.
              case 22: {
                  if(blinkEnabled) {
                    super.blinkTimer += 143;
                    if(super.blinkTimer >= 600) {
                      super.blinkTimer = 0;
                      super.blinkOn = !super.blinkOn;
                      return;
                    }
                  }
                }
                return;

              default:
                handleScreen(screenMenu, menuId);
                return;
            }
          }

        case 4:
          updateScreen(elapsed);
          break;

        case 5:
          updateLoading(elapsed);
          return;

        case 6:
          // Same blink timing as screen 22, plus a redraw request. The key mask 16416 resets the
          // timer and replaces this state with 5.
          if(computeRatio() == -4096) {
            super.blinkTimer += 143;
            if(super.blinkTimer >= 600) {
              super.blinkTimer = 0;
              super.blinkOn = !super.blinkOn;
              super.redraw = true;
            }
            if(isKeyPressed(16416)) {
              super.blinkTimer = 0;

              replaceTop(5);

              return;
            }
          }
          break;

        // States 8 and 11 wait for computeRatio to return -4096, then hand over to states 3 and
        // 10.
        case 8:
          if(computeRatio() == -4096) {
            replaceTop(3);
            return;
          }
          break;

        case 10:
          updateScreen(elapsed);
          return;

        case 11:
          if(computeRatio() == -4096) {
            replaceTop(10);
            return;
          }
          break;

        default:
          break;
      }
      return;
    } catch(Throwable ignored) {
      return;
    }
  }

  private int drawTextLines(Graphics graphics, BitmapFont font, char[][] textLines, int x, int y, int width, int first, int maxLines, boolean centered, boolean fillBackground, int spacing) {
    return drawWrappedText(graphics, font, textLines, x, y, width, 0, maxLines, true, false, -1, false);
  }

  /**
   * Same forwarding as drawTextLines, except the caller's first line is kept and 0 is passed in
   * the eleventh position.
   */
  protected final int drawTextBlock(Graphics graphics, BitmapFont font, char[][] textLines, int x, int y, int width, int first, int maxLines, boolean centered, boolean fillBackground) {
    return drawWrappedText(graphics, font, textLines, x, y, width, first, maxLines, true, false, 0, false);
  }

  /**
   * Wraps text to 90% of the screen width. On a 240-pixel screen, the margin is 24, so lines break
   * at 216.
   */
  public final char[][] splitText(char[] text, char[][] out, BitmapFont font) {

    int margin = screenWidth / 10;

    return GameCanvas.wrapText(font, text, screenWidth - margin, null);
  }

  private final void paintBackground(Graphics graphics) {
    drawBackground(graphics, background, backgroundMode);
  }

  /**
   * Chains to the three-boolean constructor and then marks musicState as -1.
   */
  public GameMenu(boolean fullInit, boolean reload) {
    this(false, false, false);
    musicState = -1;
  }

  public GameMenu(boolean istimetrial) {
    this(false, false);

      rowOrder = new int[]{ 4, 7, 2, 8, 1, 0, 6, 5, 9, 3 };

  }

  /**
   * Only states 3 and 4 act. State 3 hands the command to onEvent, and state 4 handles commands 30
   * to 32 here.
   */
  public final void onSelect(BitmapFont activeFont, int command, Object source) {
    int state = peekState();
    if(state != 3) {
      if(state == 4) {
        switch(command) {

          // Command 30 with backLabel quits the championship, resets the menu and leaves it.
          case 30:

            if(source == backLabel) {
              quitChampionship();
              resetMenu();
              exitMenu();
            }
            return;

          case 31:

            // Confirming command 31 resets the game and race and moves to state 2. If the mode was
            // 2, it first clears times, ghost and trial data. In both cases gameMode ends as 1.
            if(source == yesLabel) {

              resetGame();

              clearRace();

              resetMenu();

              replaceTop(2);

              if(super.gameMode == 2) {
                clearTimes();
                clearGhost();
                resetTrial();
                applyMode(2);

                selectMode(1);

              }
              super.gameMode = 1;

              return;
            }
            break;

          // With yesLabel, command 32 closes dialog 2 and resets the menu. Any other source ends
          // at openScreen(30) below.
          case 32: //CANCEL

            if(source != yesLabel) {
              if(command != 32) {
                resetGame();
                clearRace();
                resetMenu();
                replaceTop(2);
                openScreen(22);
                return;
              }
              break;
            }
            closeDialog(2);

            resetMenu();

            return;

          default:
            return;
        }
        // Reached by break from commands 31 and 32 when the source is not the confirming label.
        openScreen(30);
        return;
      }
      return;
    }

    onEvent(command, source);
  }

  /**
   * Drops the background on low memory for pages marked 9 or page 12. On pages 21 and 22 it also
   * drops the background when selection is 0 and itemCount exceeds maxItems (named rider) or 18
   * (otherwise).
   */
  public final void clearCache(BitmapFont activeFont, int pageId) {
    if(((activeFont.getFlags()[1] == 9) || pageId == 12)  && isLowMemory()) {
      background = null;
    }

    if((pageId == 22 || pageId == 21) && super.namedRider) {
      if(activeFont.getSelection() == 0 && super.itemCount > super.maxItems) {
        background = null;
        return;
      }
    } else if((pageId == 22 || pageId == 21) && !super.namedRider && activeFont.getSelection() == 0 && super.itemCount > 18) {
      background = null;
    }

  }

  public final void onEvent(int command, Object source) {
    switch(command) {

      case 0:
      case 10:
      case 11:
        if(source == backLabel) {
          openScreen(8);
          return;
        }
        break;

      // Command 1 stores the sound answer in option 17. Whether saveSettings(-1) succeeds decides
      // between screens 3 and 17.
      case 1:

        if(source == yesLabel || source == noLabel) {
          boolean soundWanted = source == yesLabel;
          setOption(17, soundWanted);
        }

        if(saveSettings(-1)) {
          openScreen(3);
          return;
        }
        openScreen(17);
        return;

      // Command 24 clears online data and opens screen 23, then falls into command 7 with the same
      // source.
      case 24:
        super.onlineData = null;

        openScreen(23);
        // falls through
      case 7:
        // On yes, settings and records are saved, audio stops and the language-specific URL
        // property is opened. The game exits unless urlPending is set. On any other answer, it
        // exits only when urlPending is set.
        if(source == yesLabel) {
          ((GameCanvas)this).saveSettings(-1);
          ((GameCanvas)this).saveRecords(-1);
          ((GameCanvas)this).stopAudio();
          ((GameCanvas)this).openUrl(((MIDlet)AppHolder.midlet).getAppProperty("C2M-URL-" + GameCanvas.langCodes[BitmapFont.currentLanguage]));
          if(!((GameCanvas)this).urlPending) {
            ((GameCanvas)this).exitGame(false);
            return;
          }
        } else if(((GameCanvas)this).urlPending) {
          ((GameCanvas)this).exitGame(false);
          return;
        }
        break;

      // Confirming command 13 resets the mode, saves settings, loads an image and marks the URL as
      // pending before opening screen 28.
      case 13:
        if(source == yesLabel) {
          ((GameCanvas)this).selectMode(-1);
          ((GameCanvas)this).saveSettings(-1);

          backgroundImage = BitmapFont.loadImage("?04?");
          ((GameCanvas)this).urlPending = true;
          ((GameCanvas)this).purchaseStarted = false;
          ((GameCanvas)this).openScreen(28);

          return;
        }
        break;

      case 15:

        // Starting a new rider resets it, names it "RIDER", selects mode 1 and opens the name
        // screen 18.
        if(source == yesLabel) {
          resetRider();
          playerName = "RIDER".toCharArray();

          selectMode(1);
          super.namedRider = true;
          openScreen(18);
          return;
        } else if(source == noLabel) {
          openScreen(4);
          return;
        }
        break;

      case 16:

        if(source == selectLabel) {

          // Select continues only with a non-empty saved name. Otherwise the screen stays as it
          // is.
          if(savedName.length > 0) {
            playerName = savedName;
            openScreen(18);
          }

        } else if(source == deleteLabel) {
          clearName();
          return;
        } else if(source == backLabel) {
          playerName = new char[0];
          openScreen(4);
          return;
        }
        break;

      case 18://new
      case 19: //continue
        if(source == footerText && command == 18) {
          break;
        } else if(source == backLabel) {
          // Backing out of command 18 discards the typed name and restores mode 1. Command 19 only
          // returns to screen 4.
          if(command == 18) {
            playerName = new char[0];
            selectMode(1);
          }
          openScreen(4);
          return;
        }
        break;

      case 21:
        if(source == backLabel) {
          openScreen(4);
          return;
        }
        break;

      case 22:
        if(source == backLabel) {
          openScreen(20);
          return;
        }
        break;

      case 28:
        {
          // sdi becomes true only when C2M-BuySetup exists and contains the current exit point,
          // and the language URL property is non-empty.
          boolean sdi = false;
          String buySetup = ((MIDlet)AppHolder.midlet).getAppProperty("C2M-BuySetup");

          // the buy link is offered only when the setup lists the current exit point
          if(buySetup != null) {

            String exitPoint;
            // && binds before ||, so this reads (screen 29 and previous not 4) or screen 28.
            // Screen 29 reached from screen 4 therefore counts as "menu".
            if(((GameCanvas)this).screenId == 29 && ((GameCanvas)this).previousScreen != 4 || ((GameCanvas)this).screenId == 28) {
              exitPoint = "exit";
            } else {
              exitPoint = "menu";
            }

            if(buySetup.indexOf(exitPoint) != -1) {
              String code = ((MIDlet)AppHolder.midlet).getAppProperty("C2M-URL-" + GameCanvas.langCodes[BitmapFont.currentLanguage]);
              if(code != null && code.length() != 0) {
                sdi = true;
              }
            }
          }

          // When sdi is false, both answers fall through to break and the game keeps running.
          if(sdi) {
            if(source == yesLabel) {
              ((GameCanvas)this).purchaseStarted = true;
              ((GameCanvas)this).saveSettings(-1);
              ((GameCanvas)this).saveRecords(-1);
              ((GameCanvas)this).stopAudio();
              ((GameCanvas)this).openUrl(((MIDlet)AppHolder.midlet).getAppProperty("C2M-URL-" + GameCanvas.langCodes[BitmapFont.currentLanguage]));
              ((GameCanvas)this).exitGame(false);

              return;
            } else if(source == noLabel) {

              ((GameCanvas)this).exitGame(false);

              return;
            }
          }

          break;
        }

      // Confirming command 42 rebuilds the career from rider stats, resets season points, sets
      // credits to 200, clears race arrays and play time, and saves records to slot 0.
      case 42:
        if(source == yesLabel) {

          resetRider();

          super.wins = super.poles = super.podiums = super.fastestLaps = 0;

          raceCount = 0;

          int[] newBasePoints = new int[18];
          int[] newCurrentPoints = new int[18];

          for(int i = 0; i < 18; ++i) {

            newBasePoints[i] = (GameCanvas.getRiderStat(GameCanvas.riders[i], 2) * 10) * 100 / 100;
            newCurrentPoints[i] = 10 * GameCanvas.getRiderStat(GameCanvas.riders[i], 2);

          }

          super.basePoints = newBasePoints;
          super.currentPoints = newCurrentPoints;

          resetSeason();

          GameCanvas.setSeasonPoints(0);

          GameCanvas.setCredits(200);

          super.riderStats = new int[18][];

          for(int i = 0; i < 18; ++i) {

            super.riderStats[i] = new int[4];
            super.riderStats[i][0] = 10 * GameCanvas.getRiderStat(GameCanvas.riders[i], 2);

            for(int x = 1; x < 4; ++x) {

              super.riderStats[i][x] = (10 * GameCanvas.getRiderSkill(GameCanvas.riders[i], x)) * 100 / 100;
            }

          }

          super.raceResults = new int[18];
          super.raceGrid = new int[18];
          super.raceDone = new boolean[18];
          playTime = 0L;

          saveRecords(0);

        }
        // Screen 5 opens for any source, whether or not the reset was confirmed.
        openScreen(5);
        return;

      default:
        break;
    }

  }

}
