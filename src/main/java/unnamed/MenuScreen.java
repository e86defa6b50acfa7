/*
 * Builds and draws a centred menu window kept behind a DrawUtil object handle, with its title
 * label, item label and text id stored at offsets 49, 53 and 57. createMenu allocates the handle,
 * and tryOpenMenu creates both labels. showMenu then rebuilds the title, marks the window active,
 * gives it the keys and hides the main layer, while hideMenu clears the active mark, removes the
 * key listener and usually shows the layer again. drawMenuBox and paintMenu lay out the same box
 * from the entry count and draw it during paint. The choice and uncoverOnHide fields are shared by
 * all menus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
    // When false, the next uncoverLayer call skips showing the menu layer once
    public static boolean uncoverOnHide = true;

    /**
     * Items are drawn in this style, and the selected item is drawn in titleStyle.
     */
    private static final int itemStyle = DrawUtil.fontIdAt(1);
    private static final int titleStyle = DrawUtil.fontIdAt(0);
    /**
     * -1 after showMenu or clearSelection, until selectItem records a row.
     */
    private static int choice;

    /**
     * updateTitle reads this id back from offset 57 when the menu is shown.
     */
    public static void setTitleText(final int menu, final int textId)
    {
        DrawUtil.writeShort(menu, 57, (short)textId);
    }

    public static void addBackEntry(final int menu, final int textId)
    {
        DrawUtil.queueHold(menu, textId);
    }

    public static void addCommandEntry(final int menu, final int textId)
    {
        DrawUtil.addListEntry(menu, textId);
    }

    public static void selectItem(final int menu, final int choice)
    {
        MenuScreen.choice = choice;
        DrawUtil.applyMenuChoice(menu, choice);
    }

    public static int getChoice()
    {
        return MenuScreen.choice;
    }

    // A list that is shown has no row chosen yet, as showMenu clears it for a window
    public static void clearSelection()
    {
        choice = -1;
    }

    // The menu draws its entries itself, so hiding it clears only its own shown bit
    public static void hideMenu(final int menu)
    {
        // Hiding the window uncovers the layer below it again, as showMenu covered it.
        uncoverLayer(menu);
        KeyEventQueue.removeKeyListener(menu);
    }

    // Outer width and height are the window's own size, the view size showMenu lays it out to
    public static int getWidth(final int menu)
    {
        return DrawUtil.getWidth(menu);
    }

    public static int getHeight(final int menu)
    {
        return DrawUtil.getHeight(menu);
    }

    /**
     * Returns the label handle that tryOpenMenu stored at offset 49.
     */
    private static int getTitleLabel(final int menu)
    {
        return DrawUtil.readInt(menu, 49);
    }

    /**
     * Returns the same value as getWidth.
     */
    public static int getPanelWidth(final int menu)
    {
        return DrawUtil.getWidth(menu);
    }

    public static int getPanelHeight(final int menu)
    {
        return DrawUtil.getHeight(menu);
    }

    public static void addSwitchEntry(final int menu, final int textId, final int state)
    {
        DrawUtil.queueStart(menu, textId, state);
    }

    public static void uncoverLayer(final int menu)
    {
        DrawUtil.clearActive(menu);
        // When showMenu runs in the silent state, the next activation skips showing the menu
        // layer once, and the flag is then reset to true.
        if (MenuScreen.uncoverOnHide)
        {
            DrawUtil.showLayer(DrawUtil.mainLayer);
        }
        else
        {
            MenuScreen.uncoverOnHide = true;
        }
    }

    public static void showMenu(final int menu)
    {
        updateTitle(menu);
        DrawUtil.markActive(menu);
        // A shown window takes the keys, as a shown list does.
        KeyEventQueue.addKeyListener(menu);
        DrawUtil.setAnchor(menu, DrawUtil.getViewWidth(), DrawUtil.visibleHeight());
        choice = -1;
        // The main layer stays hidden until uncoverLayer runs.
        DrawUtil.hideLayer(DrawUtil.mainLayer);
        if (DrawUtil.currentState() == GameState.silentState)
        {
            MenuScreen.uncoverOnHide = false;
        }
    }

    /**
     * Both labels must be created, meaning non-zero, before anything is written to the menu; if
     * either is 0, the menu is left untouched and false is returned.
     */
    public static boolean tryOpenMenu(final int menu, final int textId)
    {
        final int titleLabel = DrawUtil.openTextEntry(textId, MenuScreen.titleStyle);
        final int itemLabel = DrawUtil.createTextRecord(26, MenuScreen.itemStyle);
        if (titleLabel != 0 && itemLabel != 0)
        {
            DrawUtil.writeInt(menu, 49, titleLabel);
            DrawUtil.writeInt(menu, 53, itemLabel);
            setTitleText(menu, textId);
            return DrawUtil.markDone(menu);
        }
        return false;
    }

    /**
     * Returns 0 when allocation or opening fails, so callers treat 0 as no menu.
     */
    public static int createMenu(final int textId)
    {
        final int menu = DrawUtil.allocate(31, 59);
        if (menu != 0 && tryOpenMenu(menu, textId))
        {
            return menu;
        }
        return 0;
    }

    public static boolean initItem(final int menu)
    {
        return DrawUtil.markDone(menu);
    }

    /**
     * Draws the box and entries, then the title at the box's top left inside the padding, with the
     * position recomputed by the same formula as in drawMenuBox.
     */
    public static void paintMenu(final int menu, final int x, final int y)
    {
        drawMenuBox(menu, DrawUtil.getItemHeight(getTitleLabel(menu)));
        final int title = getTitleLabel(menu);
        final int count = DrawUtil.getChildCount(menu);
        // For example, with marginSmall 4, a title 12 high, gap 6, lineGap 2, font height 10 and
        // three entries, the height is 4+12+6+2*2+10*3+4 = 60.
        final int height = DrawUtil.marginSmall + DrawUtil.getItemHeight(title) + DrawUtil.gap + DrawUtil.lineGap * (count - 1) + DrawUtil.fontHeight(MenuScreen.itemStyle) * count + DrawUtil.marginSmall;
        final int width = DrawUtil.panelWidth;
        final int centerX = DrawUtil.contentLeft() + DrawUtil.getViewWidth() / 2;
        final int centerY = DrawUtil.topOffset() + DrawUtil.visibleHeight() / 2;
        final int left = centerX - width / 2;
        final int top = centerY - height / 2;
        DrawUtil.drawLabel(title, left + DrawUtil.padding, top + DrawUtil.marginSmall);
    }

    /**
     * The title text depends on the profile's reached level, shown plus one, and on the menu's
     * text id. The label is then wrapped to the panel width less padding on both sides.
     */
    public static void updateTitle(int menu)
    {
        final int title = getTitleLabel(menu);
        final short textId = DrawUtil.readShort(menu, 57);
        int formatId;
        // One of two format text ids is chosen by whether reachedLevel returns 14.
        if (DrawUtil.reachedLevel(DrawUtil.profileValue(1)) != 14)
        {
            formatId = 125;
        }
        else
        {
            formatId = 344;
        }
        DrawUtil.replaceTextInt(formatId, 400, 69, DrawUtil.reachedLevel(DrawUtil.profileValue(1)) + 1);
        DrawUtil.replaceText(textId, 378, 63, 375);
        DrawUtil.assignName(title, 378);
        DrawUtil.measureWrappedText(title, DrawUtil.panelWidth - DrawUtil.padding * 2);
    }

    /**
     * Must run inside GameCanvas.paint, since getGraphics is null otherwise. Returns the box's top
     * edge.
     */
    public static int drawMenuBox(int menu, final int titleHeight)
    {
        final int count = DrawUtil.getChildCount(menu);
        final Graphics graphics = GameCanvas.getInstance().getGraphics();
        final int height = DrawUtil.marginSmall + titleHeight + DrawUtil.gap + DrawUtil.lineGap * (count - 1) + DrawUtil.fontHeight(MenuScreen.itemStyle) * count + DrawUtil.marginSmall;
        final int width = DrawUtil.panelWidth;
        final int centerX = DrawUtil.contentLeft() + DrawUtil.getViewWidth() / 2;
        final int centerY = DrawUtil.topOffset() + DrawUtil.visibleHeight() / 2;
        final int left = centerX - width / 2;
        final int top = centerY - height / 2;
        graphics.setColor(0);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(0);
        int border = 0;
        // This black pass runs once and leaves border at 1, so the two white frames sit one and
        // two pixels inside the edge; a box 100 pixels wide gets white frames 98 and 96 wide.
        while (border < 1)
        {
            graphics.drawRect(left + border, top + border, width - border * 2, height - border * 2);
            ++border;
        }
        graphics.setColor(16777215);
        for (int i = 0; i < 2; ++i)
        {
            graphics.drawRect(left + i + border, top + i + border, width - i * 2 - border * 2, height - i * 2 - border * 2);
        }
        DrawUtil.setAnchor(menu, DrawUtil.getViewWidth(), DrawUtil.visibleHeight());
        final int selected = DrawUtil.getSelectedRow(menu);
        final int itemLabel = DrawUtil.readInt(menu, 53);
        final int itemHeight = DrawUtil.fontHeight(MenuScreen.itemStyle);
        int itemY = top + DrawUtil.marginSmall + titleHeight + DrawUtil.gap;
        // Each entry is centred on the box centre, and rows step down by the font height plus
        // lineGap.
        for (int j = 0; j < count; ++j)
        {
            DrawUtil.assignName(itemLabel, DrawUtil.readShortField(menu, j));
            if (j != selected)
            {
                DrawUtil.setFont(itemLabel, MenuScreen.itemStyle);
            }
            else
            {
                DrawUtil.setFont(itemLabel, MenuScreen.titleStyle);
            }
            final int itemX = centerX - DrawUtil.getItemWidth(itemLabel) / 2;
            DrawUtil.drawLabel(itemLabel, itemX, itemY);
            if (j == selected)
            {
                // Markers on both sides of the selected item
                final int leftMarkerX = itemX - 6 - DrawUtil.imageWidth(655367);
                final int markerY = itemY + itemHeight / 2 - DrawUtil.imageHeight(655367) / 2;
                final int rightMarkerX = itemX + DrawUtil.getItemWidth(itemLabel) + 6;
                DrawUtil.drawSprite(graphics, 655367, leftMarkerX, markerY, 0);
                DrawUtil.drawSprite(graphics, 655368, rightMarkerX, markerY, 0);
            }
            itemY += itemHeight + DrawUtil.lineGap;
        }
        return top;
    }
}
