/*
 * Builds and paints a menu panel of label and value rows, and can draw a progress bar between two
 * levels under them. addItem stores rows in the panel's record, initItem creates their value
 * labels, showPanel fills those labels with current numbers, and paintSlider draws everything. The
 * static range state is set by setRange or setCurrentValue. Calling updateShowRange after
 * showPanel decides whether paintSlider draws the bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SliderPanel {
    private static final int labelStyle = DrawUtil.fontIdAt(0);
    private static final int valueStyle = DrawUtil.fontIdAt(0);
    private static final int lastValueStyle = DrawUtil.fontIdAt(3);
    /**
     * Range state shared by every panel. lowIndex and highIndex are level indexes, and oldPoints
     * and newPoints are the points drawn as the two fills.
     */
    private static boolean showRange = true;
    private static int lowIndex;
    private static int highIndex = 1;
    private static int newPoints = 2000;
    private static int oldPoints = 1000;

    private static int getItemCount(int panelId) {
        // The row count is a byte at offset 107. Rows use three int tables of four entries each:
        // row labels at 59, value labels at 75 and templates at 91. 59 + 4 * 4 = 75 is where a
        // fifth row label would meet the value labels.
        return DrawUtil.readByte(panelId, 107);
    }

    public static int getItemHeight(int id) {
        return MenuScreen.getPanelHeight(id);
    }
    
    public static int getItemWidth(int id) {
        return MenuScreen.getPanelWidth(id);
    }

    public static int getValueLabel(int id, int index) {
        return DrawUtil.readInt(id, 75 + 4 * index);
    }

    public static int getRowLabel(int id, int index) {
        return DrawUtil.readInt(id, 59 + 4 * index);
    }

    public static void addItem(int panelId, int textId, int data) {
        int count = getItemCount(panelId);
        int id = DrawUtil.openTextEntry(textId, labelStyle);
        DrawUtil.setWidthPercent(id, 100);
        DrawUtil.setAlignment(id, 0);
        // The row label goes in the 59 table, and the caller's data goes in the 91 table, where
        // showPanel reads it as the row's template text. The count is raised last.
        DrawUtil.writeInt(panelId, count * 4 + 59, id);
        DrawUtil.writeInt(panelId, count * 4 + 91, data);
        setItemCount(panelId, count + 1);
    }

    private static void setItemCount(int id, int count) {
        DrawUtil.writeByte(id, 107, (byte) count);
    }

    public static void setTitleText(int id, int textId) {
        MenuScreen.setTitleText(id, textId);
    }

    public static void addCommandEntry(int id, int textId) {
        MenuScreen.addCommandEntry(id, textId);
    }

    /**
     * Hides the panel as a window is hidden: the layer below shows again and the panel's rows
     * stop taking keys.
     */
    public static void hidePanel(int id) {
        MenuScreen.hideMenu(id);
    }

    private static int clampTrack(int v) {
        // Caps a fill width at the 93-pixel track.
        return v < 93 ? v : 93;
    }

    public static int createPanel() {
        int item = DrawUtil.allocate(35, 108);
        // A 0 from allocate means no record. That case and a failed tryOpenMenu both return 0.
        if (item != 0) {
            setItemCount(item, 0);
            boolean found = MenuScreen.tryOpenMenu(item, 33);
            // The rows are added after this, so the panel is not ready yet: DrawUtil.initItem
            // makes their value labels (SliderPanel.initItem) when a layout first shows it.
            DrawUtil.resetStatus(item);
            DrawUtil.register(item);
            if (found) {
                return item;
            }
        }
        return 0;
    }

    public static void setCurrentValue(int level, int points) {
        if (level == lowIndex) {
            // At the low level, the top of the range moves one level up, capped at 14. Example:
            // lowIndex 3 and level 3 give highIndex 4, and points are cut to level 4's threshold.
            // At level 14 the two indexes are equal, so updateShowRange keeps the bar hidden.
            int step = level < 14 ? 1 : 0;
            highIndex = level + step;
        } else {
            highIndex = level;
        }
        newPoints = Math.min(points, DrawUtil.getLevelThreshold(highIndex));
    }

    public static void addBackEntry(int id, int textId) {
        MenuScreen.addBackEntry(id, textId);
    }

    public static void updateShowRange() {
        showRange = lowIndex != highIndex;
    }

    public static void setRange(int fromLevel, int fromPoints, int toLevel, int toPoints) {
        lowIndex = fromLevel;
        oldPoints = fromPoints;
        setCurrentValue(toLevel, toPoints);
    }

    public static boolean initItem(int id) {
        int count = getItemCount(id);
        for (int i = 0; i < count; i++) {
            // Only the last row's value label uses fontIdAt(3). Its text id is 390 plus the row,
            // the same id that showPanel rewrites.
            int style = i >= count - 1 ? lastValueStyle : valueStyle;
            DrawUtil.writeInt(id, 75 + 4 * i, DrawUtil.createTextRecord(390 + i, style));
        }
        return MenuScreen.initItem(id);
    }

    public static void showPanel(int id) {
        int count = getItemCount(id);
        for (int i = 0; i < count; i++) {
            int valueLabel = getValueLabel(id, i);
            int template = DrawUtil.readInt(id, 91 + 4 * i);
            int textId = 390 + i;
            // The first call fills text 390 + i from the row's template. Each later call rewrites
            // that same text in place, substituting one more number: the two bases, the two
            // bonuses and the two base-plus-bonus sums.
            DrawUtil.replaceTextInt(template, textId, 88, DrawUtil.getPrimaryBase());
            DrawUtil.replaceTextInt(textId, textId, 89, DrawUtil.getPrimaryBonus());
            DrawUtil.replaceTextInt(textId, textId, 114, DrawUtil.getSecondaryBase());
            DrawUtil.replaceTextInt(textId, textId, 90, DrawUtil.getSecondaryBonus());
            DrawUtil.replaceTextInt(textId, textId, 116, DrawUtil.getSecondaryBase() + DrawUtil.getSecondaryBonus());
            DrawUtil.replaceTextInt(textId, textId, 91, DrawUtil.getPrimaryBase() + DrawUtil.getPrimaryBonus());
            DrawUtil.assignName(valueLabel, textId);
        }
        MenuScreen.showMenu(id);
        // Once shown, the panel hides the range section until updateShowRange runs again.
        showRange = false;
    }

    public static void paintSlider(int panelId, int originX, int originY) {
        int total = 0;
        int count = getItemCount(panelId);
        for (int i = 0; i < count; ++i) {
            int label = getRowLabel(panelId, i);
            int valueLabel = getValueLabel(panelId, i);
            total += Math.max(DrawUtil.getItemHeight(label), DrawUtil.getItemHeight(valueLabel));
        }
        // Sums the taller of label and value for each row. Example: two rows of height 12 and 14
        // give 26 + 0 + 1 = 27 before the range section is added.
        int h = total + (count - 2) * 4 + 1;
        if (showRange) {
            h += 6 + DrawUtil.fontHeight(DrawUtil.fontIdAt(0)) + 13;
        }
        int cy = MenuScreen.drawMenuBox(panelId, h) + 8;
        // These are the panel's inner edges, centred on the screen. Example: screen 240 and panel
        // 200 give x = 21 and x2 = 220.
        int x = DrawUtil.screenWidth / 2 - DrawUtil.panelWidth / 2 + 1;
        int x2 = DrawUtil.screenWidth / 2 + DrawUtil.panelWidth / 2;
        Graphics g = GameCanvas.getInstance().getGraphics();
        for (int i = 0; i < count; ++i) {
            boolean last = i == count - 1;
            if (last) {
                g.setColor(0xFFFFFF);
                // Before the last row, a white one-pixel rule crosses the panel and 4 more pixels
                // are skipped.
                g.fillRect(x, cy, x2 - x, 1);
                cy += 4;
            }
            int label = getRowLabel(panelId, i);
            int valueLabel = getValueLabel(panelId, i);
            int ih = DrawUtil.getItemHeight(label);
            int ih2 = DrawUtil.getItemHeight(valueLabel);
            DrawUtil.drawLabel(label, x + 10, cy);
            // The value is right-aligned 10 pixels inside x2, and its bottom is lined up with the
            // row label's bottom.
            DrawUtil.drawLabel(valueLabel, x2 - 10 - DrawUtil.getItemWidth(valueLabel), cy + ih - ih2);
            cy += Math.max(ih, ih2) + 4;
        }
        if (showRange) {
            // Levels are shown 1-based: index 0 is written as 1.
            DrawUtil.replaceTextInt(0x90, 0x18C, 0x45, lowIndex + 1);
            DrawUtil.replaceTextInt(0x91, 0x18D, 0x45, highIndex + 1);
            int x3 = DrawUtil.screenWidth / 2 - DrawUtil.panelWidth / 2 + 1 + 10;
            int style = DrawUtil.fontIdAt(0);
            int style2 = DrawUtil.fontIdAt(1);
            int style3 = DrawUtil.fontIdAt(0);
            DrawUtil.drawString(style, DrawUtil.getText(0x8F), x3, cy);
            int by = cy + DrawUtil.fontHeight(style);
            // The bar is 96 pixels wide and centred on the screen. drawRect outlines it 97 by 10
            // pixels over the black fill.
            int bx = DrawUtil.screenWidth / 2 - 48;
            g.setColor(0x000000);
            g.fillRect(bx, by, 96, 0x9);
            g.setColor(0x8A8A8A);
            g.drawRect(bx, by, 96, 0x9);
            int minLevel = DrawUtil.getLevelThreshold(lowIndex), maxLevel = DrawUtil.getLevelThreshold(highIndex);
            // Fills are scaled to the 93-pixel track between the two level thresholds. Example:
            // thresholds 1000 and 2000 with newPoints 1500 give 500 * 93 / 1000 = 46. Equal
            // thresholds divide by zero.
            int newFill = (newPoints - minLevel) * 93 / (maxLevel - minLevel);
            int oldFill = (oldPoints - minLevel) * 93 / (maxLevel - minLevel);
            // The new fill is drawn first, and the old fill is drawn over it from the same left
            // edge, so any part of the new fill past the old one stays visible.
            DrawUtil.drawFramePart(g, 655371, 0, bx + 2, by + 2, 0, 0, clampTrack(newFill), 6, 0);
            DrawUtil.drawFramePart(g, 655370, 0, bx + 2, by + 2, 0, 0, clampTrack(oldFill), 6, 0);
            // The low-level text is right-aligned 3 pixels left of the bar, and the high-level
            // text starts 3 pixels past its right end. Both are centred on the bar's middle at by
            // + 4.
            x3 = bx - 3 - DrawUtil.getStringWidth(style2, DrawUtil.getText(0x18C));
            cy = by + 4 - DrawUtil.fontHeight(style2) / 2;
            DrawUtil.drawString(style2, DrawUtil.getText(0x18C), x3, cy);
            cy = by + 4 - DrawUtil.fontHeight(style3) / 2;
            DrawUtil.drawString(style3, DrawUtil.getText(0x18D), bx + 96 + 3, cy);
        }
    }
}
