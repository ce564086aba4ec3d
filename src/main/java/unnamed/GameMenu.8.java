package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameMenu extends BaseScreen implements Runnable, PlayerListener
{
    private int menuState;
    private int menuCounter;
    private BitmapFont menuFont;
    private int cursorIndex;
    BitmapFont imgLoad;
    int pendingState;

    // Draws the menu background, header and title bar, and fills solidColors with the content area rectangle.
    protected final int[] renderScreen(Graphics screenGraphics, BitmapFont overlayFont, int[] solidColors, boolean isDetailViewActive, boolean areButtonsHighlighted)
    {
        if (imgLoad != null) {
            int detailSpace = 0;
            int byte2b = scaleY(8);
            BitmapFont Ai_icon = imgLoad;
            if (isDetailViewActive) {
                detailSpace = menuFont.getLineHeight() << 1;
            }
            int bhspace;
            if (areButtonsHighlighted && overlayFont != null && overlayFont.getAttributes()[1] == 1) {
                bhspace = Math.max(detailSpace, Ai_icon.getFrameRect(8, null)[3]);
            } else {
                bhspace = menuFont.getLineHeight() << 1;
            }
            if (screenWidth == 128 && screenHeight <= 160 && areButtonsHighlighted) {
                bhspace += menuFont.getLineHeight() << 1;
            } else if (screenHeight <= 220 && screenHeight > 160 && areButtonsHighlighted) {
                bhspace += menuFont.getLineHeight();
            }
            int height = getMenuHeight() + 2;
            int Hres_KK;
            if (overlayFont != null && overlayFont.getLines() != null) {
                Hres_KK = overlayFont.getLines().length;
            } else {
                Hres_KK = 1;
            }
            int rdyiHAra_KK = (menuFont.getLineHeight() << 1) - (menuFont.getLineHeight() >> 2);
            int Wpane_lower_bound = 0;
            if (overlayFont != null && overlayFont.getLines() != null) {
                char line[][] = overlayFont.getLines();
                for (int i = 0; i < line.length; i++) {
                    Wpane_lower_bound = Math.max(Wpane_lower_bound, menuFont.stringWidth(line[i]));
                }
                Wpane_lower_bound += 2 * scaleX(3);
            }
            int paneY;
            if (bhspace == 0) {
                paneY = byte2b + rdyiHAra_KK + (menuFont.getLineHeight() >> 1);
            } else {
                paneY = bhspace;
            }
            int maxWaitRiderTime = screenHeight - paneY - (byte2b + height);
            if (bhspace != 0) {
                maxWaitRiderTime = screenHeight - bhspace - (byte2b + height);
                paneY = bhspace;
            }
            int Wro_scrollBar_X_KK = scaleX(234);
            int left_right_i_KK = (screenWidth - Wro_scrollBar_X_KK) / 2;
            int BtmText_x = (screenWidth - Wpane_lower_bound) / 2;
            if (screenGraphics != null) {
                if (peekState() != 4) {
                    screenGraphics.setColor(-11645362);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight - (screenHeight >> 2));
                    screenGraphics.setColor(-5921371);
                    screenGraphics.fillRect(0, screenHeight - (screenHeight >> 2), screenWidth, screenHeight >> 2);
                    GameCanvas.fillGradient(screenGraphics, 0, screenHeight - (screenHeight >> 2), screenWidth, screenHeight >> 3,
                            -11645362, -5921371, true);
                } else {
                    // Striped background, every second line
                    screenGraphics.setColor(-11645362);
                    for (int y = 0; y < screenHeight; y += 2) {
                        screenGraphics.fillRect(0, y, screenWidth, 1);
                    }
                }
                if (areButtonsHighlighted) {
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    int morespace = menuFont.getLineHeight() << 1;
                    Ai_icon.drawFrame(screenGraphics, 8, -1, 1, morespace);
                    Ai_icon.drawFrame(screenGraphics, 30, -1, 0, morespace + (Ai_icon.getFrameRect(8, null)[3] + (menuFont.getLineHeight() >> 1)));
                }
                if (overlayFont != null && overlayFont.getLines() != null) {
                    int map_KambengParticle = menuFont.getLineHeight() / 6;
                    screenGraphics.setColor(-1710619);
                    screenGraphics.fillRect(0, rdyiHAra_KK, screenWidth, map_KambengParticle);
                    screenGraphics.setColor(-4849360);
                    screenGraphics.fillRect(screenWidth - Wpane_lower_bound >> 1, rdyiHAra_KK, Wpane_lower_bound, map_KambengParticle);
                    screenGraphics.setColor(-16186363);
                    screenGraphics.fillRect(0, 0, screenWidth, rdyiHAra_KK);
                    screenGraphics.fillRect(0, rdyiHAra_KK + map_KambengParticle, screenWidth, 1);
                    screenGraphics.setColor(-15000805);
                    screenGraphics.fillRect(0, 0, screenWidth, rdyiHAra_KK / 3);
                    drawTextLines(screenGraphics, menuFont, overlayFont.getLines(), BtmText_x, rdyiHAra_KK - Hres_KK * menuFont.getLineHeight(), Wpane_lower_bound, 0, overlayFont.getLines().length, true, false,
                            0, true);
                }
                if (solidColors != null) {
                    drawSoftKeys(screenGraphics, softKeyLeft, softKeyRight);
                }
            }
            if (solidColors != null) {
                BitmapFont.setRect(solidColors, left_right_i_KK, paneY, Wro_scrollBar_X_KK, maxWaitRiderTime);
                return solidColors;
            }
        } else {
            int BtnAcceptKK_x = scaleX(8);
            int rdyiHAra_KK = menuFont.getLineHeight() << 1;
            if (solidColors != null) {
                BitmapFont.setRect(solidColors, BtnAcceptKK_x, rdyiHAra_KK, screenWidth - (BtnAcceptKK_x << 1), screenHeight - getMenuHeight() - rdyiHAra_KK - menuFont.getLineHeight());
            }
            if (screenGraphics != null) {
                if (overlayFont != null && overlayFont.getLines() != null) {
                    int map_KambengParticle = (menuFont.getLineHeight() << 1) - (menuFont.getLineHeight() >> 1);
                    int Hres_KK;
                    if (overlayFont.getLines() != null) {
                        Hres_KK = overlayFont.getLines().length;
                    } else {
                        Hres_KK = 1;
                    }
                    int Wpane_lower_bound = 0;
                    if (overlayFont.getLines() != null) {
                        char line[][] = overlayFont.getLines();
                        for (int i = 0; i < line.length; i++) {
                            Wpane_lower_bound = Math.max(Wpane_lower_bound, menuFont.stringWidth(line[i]));
                        }
                        Wpane_lower_bound += 2 * scaleX(3);
                    }
                    int BtmText_x = (screenWidth - Wpane_lower_bound) / 2;
                    int rdyiHAra_KK_height = menuFont.getLineHeight() / 6;
                    screenGraphics.setColor(-1710619);
                    screenGraphics.fillRect(0, map_KambengParticle, screenWidth, rdyiHAra_KK_height);
                    screenGraphics.setColor(-4849360);
                    screenGraphics.fillRect(screenWidth - Wpane_lower_bound >> 1, map_KambengParticle, Wpane_lower_bound, rdyiHAra_KK_height);
                    screenGraphics.setColor(-16186363);
                    screenGraphics.fillRect(0, 0, screenWidth, map_KambengParticle);
                    screenGraphics.fillRect(0, map_KambengParticle + rdyiHAra_KK_height, screenWidth, 1);
                    screenGraphics.setColor(-15000805);
                    screenGraphics.fillRect(0, 0, screenWidth, map_KambengParticle / 3);
                    drawTextLines(screenGraphics, menuFont, overlayFont.getLines(), BtmText_x, map_KambengParticle - Hres_KK * menuFont.getLineHeight(), Wpane_lower_bound, 0, overlayFont.getLines().length, true, false,
                            0, true);
                }
                drawSoftKeys(screenGraphics, softKeyLeft, softKeyRight);
            }
        }
        return solidColors;
    }

}
