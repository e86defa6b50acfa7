package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
    // When false, the next activateItem call skips showing the menu layer once
    public static boolean isActive = true;

    private static final int secondaryLabel = DrawUtil.getFontId(1);
    private static final int primaryLabel = DrawUtil.getFontId(0);
    private static int selectedIndex;

    public static void setLabel(final int menu, final int textId)
    {
        DrawUtil.setShortProperty(menu, 57, (short)textId);
    }

    public static void setAnchor(final int menu, final int value)
    {
        DrawUtil.setMenuAnchor(menu, value);
    }

    public static void setHighlight(final int menu, final int value)
    {
        DrawUtil.setMenuHighlight(menu, value);
    }

    public static void selectItem(final int menu, final int selectedIndex)
    {
        MenuScreen.selectedIndex = selectedIndex;
        DrawUtil.selectMenuItem(menu, selectedIndex);
    }

    public static int getSelectedIndex()
    {
        return MenuScreen.selectedIndex;
    }

    private static int getTitleLabel(final int menu)
    {
        return DrawUtil.getIntProperty(menu, 49);
    }

    public static int getItemState(final int menu)
    {
        return DrawUtil.getMenuItemState(menu);
    }

    public static int getItemFlags(final int menu)
    {
        return DrawUtil.getMenuItemFlags(menu);
    }

    public static void setItemSlot(final int menu, final int slot, final int value)
    {
        DrawUtil.setMenuItemSlot(menu, slot, value);
    }

    public static void activateItem(final int menu)
    {
        DrawUtil.activateMenu(menu);
        // When closeMenu runs in the silent state, the next activation skips showing the menu
        // layer once, and the flag is then reset to true.
        if (MenuScreen.isActive)
        {
            DrawUtil.showLayer(DrawUtil.menuLayer);
        }
        else
        {
            MenuScreen.isActive = true;
        }
    }

    public static void closeMenu(final int menu)
    {
        drawMenuHeader(menu);
        DrawUtil.closeMenuWindow(menu);
        DrawUtil.layoutWindow(menu, DrawUtil.getViewWidth(), DrawUtil.getViewHeight());
        selectedIndex = -1;
        DrawUtil.hideLayer(DrawUtil.menuLayer);
        if (DrawUtil.peekState() == GameState.silentState)
        {
            MenuScreen.isActive = false;
        }
    }

    public static boolean tryOpenMenu(final int menu, final int textId)
    {
        final int titleLabel = DrawUtil.createTitleLabel(textId, MenuScreen.primaryLabel);
        final int itemLabel = DrawUtil.createItemLabel(26, MenuScreen.secondaryLabel);
        // Both labels must be created (non-zero) before any property is written. On failure the
        // menu keeps its old labels.
        if (titleLabel != 0 && itemLabel != 0)
        {
            DrawUtil.setIntProperty(menu, 49, titleLabel);
            DrawUtil.setIntProperty(menu, 53, itemLabel);
            setLabel(menu, textId);
            return DrawUtil.openWindow(menu);
        }
        return false;
    }

    public static int openMenuItem(final int textId)
    {
        // 0 means failure, whether window creation or opening failed.
        final int menu = DrawUtil.createWindow(31, 59);
        if (menu != 0 && tryOpenMenu(menu, textId))
        {
            return menu;
        }
        return 0;
    }

    public static boolean isItemActive(final int menu)
    {
        return DrawUtil.isWindowOpen(menu);
    }

    public static void layoutMenu(final int menu, final int x, final int y)
    {
        drawMenuBox(menu, DrawUtil.measureLabel(getTitleLabel(menu)));
        final int title = getTitleLabel(menu);
        final int count = DrawUtil.getItemCount(menu);
        // This is the same height formula as drawMenuBox, so the title lands inside the box drawn
        // there. Keep the two formulas in step.
        final int height = DrawUtil.menuPaddingTop + DrawUtil.getLabelHeight(title) + DrawUtil.menuTitleGap + DrawUtil.menuItemGap * (count - 1) + DrawUtil.getFontHeight(MenuScreen.secondaryLabel) * count + DrawUtil.menuPaddingBottom;
        final int width = DrawUtil.menuWidth;
        final int centerX = DrawUtil.getViewX() + DrawUtil.getViewWidth() / 2;
        final int centerY = DrawUtil.getViewY() + DrawUtil.getViewHeight() / 2;
        final int left = centerX - width / 2;
        final int top = centerY - height / 2;
        DrawUtil.drawLabel(title, left + DrawUtil.menuPaddingX, top + DrawUtil.menuPaddingTop);
    }

    public static void drawMenuHeader(int menu)
    {
        final int title = getTitleLabel(menu);
        final short textId = DrawUtil.getShortProperty(menu, 57);
        int formatId;
        // Option value 14 selects a different format text. The shown value is the option index
        // plus one.
        if (DrawUtil.getOptionValue(DrawUtil.getOption(1)) != 14)
        {
            formatId = 125;
        }
        else
        {
            formatId = 344;
        }
        DrawUtil.formatText(formatId, 400, 69, DrawUtil.getOptionValue(DrawUtil.getOption(1)) + 1);
        DrawUtil.insertText(textId, 378, 63, 375);
        DrawUtil.setLabelText(title, 378);
        DrawUtil.setLabelWidth(title, DrawUtil.menuWidth - DrawUtil.menuPaddingX * 2);
    }

    public static int drawMenuBox(int menu, final int titleHeight)
    {
        final int count = DrawUtil.getItemCount(menu);
        final Graphics graphics = GameCanvas.getInstance().getGraphics();
        // The box height stacks top padding, title, the gap to the items, the item rows with
        // count-1 gaps between them, and bottom padding. Zero items make this a negative gap term.
        final int height = DrawUtil.menuPaddingTop + titleHeight + DrawUtil.menuTitleGap + DrawUtil.menuItemGap * (count - 1) + DrawUtil.getFontHeight(MenuScreen.secondaryLabel) * count + DrawUtil.menuPaddingBottom;
        final int width = DrawUtil.menuWidth;
        final int centerX = DrawUtil.getViewX() + DrawUtil.getViewWidth() / 2;
        final int centerY = DrawUtil.getViewY() + DrawUtil.getViewHeight() / 2;
        final int left = centerX - width / 2;
        final int top = centerY - height / 2;
        graphics.setColor(0);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(0);
        int border = 0;
        // Runs once, drawing a one-pixel black outline. border is 1 afterwards and insets the two
        // white frames.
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
        DrawUtil.layoutWindow(menu, DrawUtil.getViewWidth(), DrawUtil.getViewHeight());
        final int selected = DrawUtil.getSelectedItem(menu);
        final int itemLabel = DrawUtil.getIntProperty(menu, 53);
        final int itemHeight = DrawUtil.getFontHeight(MenuScreen.secondaryLabel);
        int itemY = top + DrawUtil.menuPaddingTop + titleHeight + DrawUtil.menuTitleGap;
        for (int j = 0; j < count; ++j)
        {
            DrawUtil.setLabelContent(itemLabel, DrawUtil.getItemText(menu, j));
            if (j != selected)
            {
                DrawUtil.setLabelFont(itemLabel, MenuScreen.secondaryLabel);
            }
            else
            {
                DrawUtil.setLabelFont(itemLabel, MenuScreen.primaryLabel);
            }
            final int itemX = centerX - DrawUtil.getLabelWidth(itemLabel) / 2;
            DrawUtil.drawLabel(itemLabel, itemX, itemY);
            if (j == selected)
            {
                // Markers on both sides of the selected item
                final int leftMarkerX = itemX - 6 - DrawUtil.getSpriteWidth(655367);
                final int markerY = itemY + itemHeight / 2 - DrawUtil.getSpriteHeight(655367) / 2;
                final int rightMarkerX = itemX + DrawUtil.getLabelWidth(itemLabel) + 6;
                DrawUtil.drawSprite(graphics, 655367, leftMarkerX, markerY, 0);
                DrawUtil.drawSprite(graphics, 655368, rightMarkerX, markerY, 0);
            }
            itemY += itemHeight + DrawUtil.menuItemGap;
        }
        return top;
    }
}
