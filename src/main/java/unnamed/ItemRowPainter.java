/*
 * Paints an area's option rows as a vertically centred column, each row centred across the area,
 * with a band drawn behind the selected row. initItem must run before drawing, because it stores
 * the one label record that every row reuses. The static lastSelected, shared by all areas,
 * decides when the band is cleared and moved, and resetSelection sets it back to none.
 */
package unnamed;

public class ItemRowPainter {
    private static final int rowStyle = DrawUtil.fontIdAt(1);
    private static final int highlightStyle = DrawUtil.fontIdAt(0);
    /**
     * -1 means no row has been drawn as selected, so the next drawItemRow clears the band and
     * places it again.
     */
    private static int lastSelected = -1;

    public static void resetSelection(int areaId) {
        DrawUtil.markActive(areaId);
        DrawUtil.setAnchor(areaId, DrawUtil.screenWidth, DrawUtil.screenHeight());
        lastSelected = -1;
    }

    public static void releaseItem(int id) {
        DrawUtil.releaseWidget(id);
    }

    public static boolean initItem(int areaId) {
        // Slot 29 keeps the single label record that drawItemRow renames for each row in turn.
        DrawUtil.writeInt(areaId, 29, DrawUtil.createTextRecord(26, rowStyle));
        return DrawUtil.markDone(areaId);
    }

    public static void drawItemRow(int areaId, int originX, int originY) {
        int gap = DrawUtil.lineGap;
        int count = DrawUtil.getOptionCount(areaId);
        int selected = DrawUtil.getSelectedRow(areaId);
        int id = DrawUtil.readInt(areaId, 29);
        int width = DrawUtil.getWidth(areaId);
        // Centres the block of rows in the area. Example: 3 rows of font height 12 with gap 4 in a
        // 100-high area give (100 - 8 - 36) / 2 = 28.
        int y = originY + (DrawUtil.getHeight(areaId) - (count - 1) * gap
                - count * DrawUtil.fontHeight(rowStyle)) / 2;
        if (lastSelected != selected) {
            // The band is about to move to the selected row: its old place is blanked before any
            // row is drawn over it.
            DrawUtil.clearScroller(GameCanvas.getInstance().getGraphics());
        }
        for (int index = 0; index < count; index++) {
            DrawUtil.assignName(id, DrawUtil.readShortField(areaId, index));
            if (index == selected) {
                // The selected row uses highlightStyle and every other row uses rowStyle.
                DrawUtil.setFont(id, highlightStyle);
                int rowCenterY = y + DrawUtil.getItemHeight(id) / 2;
                if (lastSelected != index) {
                    DrawUtil.setScroller(0, rowCenterY - 14, DrawUtil.getWidth(areaId), 28);
                    lastSelected = index;
                }
                DrawUtil.drawScroller(GameCanvas.getInstance().getGraphics());
            } else {
                DrawUtil.setFont(id, rowStyle);
            }
            DrawUtil.drawLabel(id, originX + width / 2 - DrawUtil.getItemWidth(id) / 2, y);
            // Rows advance by the rowStyle height even after the highlighted row, so the spacing
            // never depends on highlightStyle.
            y += DrawUtil.fontHeight(rowStyle) + gap;
        }
    }

    /**
     * Whether the row is the one last drawn as selected.
     */
    public static boolean isLastSelected(int row) {
        return row == lastSelected;
    }
}
