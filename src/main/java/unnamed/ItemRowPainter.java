package unnamed;

public class ItemRowPainter {
    private static final int selectedStyle = DrawUtil.bodyExtra(1);
    private static final int normalStyle = DrawUtil.bodyExtra(0);
    private static int lastSelected = -1;

    public static void resetSelection(int areaId) {
        DrawUtil.resetWidget(areaId);
        DrawUtil.setWidgetSize(areaId, DrawUtil.getScreenWidth(), DrawUtil.screenHeight());
        // Forces the next drawItemRow call to invalidate the selected row even if the index has
        // not changed.
        lastSelected = -1;
    }

    public static void releaseItem(int id) {
        DrawUtil.releaseWidget(id);
    }

    public static boolean isItemActive(int areaId) {
        DrawUtil.setIntField(areaId, 29, DrawUtil.createLabel(26, selectedStyle));
        return DrawUtil.layoutWidget(areaId);
    }

    public static void drawItemRow(int areaId, int originX, int originY) {
        int gap = DrawUtil.lineGap;
        int count = DrawUtil.getListSize(areaId);
        int sel = DrawUtil.getSelectedIndex(areaId);
        int id = DrawUtil.getIntField(areaId, 29);
        int x = DrawUtil.getWidgetWidth(areaId);
        // Centres the block of count rows vertically: count row heights plus count - 1 gaps.
        // Example: height 100, 3 rows of font height 20, gap 5 gives (100 - 10 - 60) / 2 = 15.
        int y = originY + (DrawUtil.getWidgetHeight(areaId) - (count - 1) * gap
                - count * DrawUtil.fontHeight(selectedStyle)) / 2;
        for (int index = 0; index < count; index++) {
            DrawUtil.setLabelText(id, DrawUtil.getListItemText(areaId, index));
            if (index == sel) {
                // The selected row uses normalStyle and every other row uses selectedStyle, the
                // reverse of what the field names suggest.
                DrawUtil.setLabelFont(id, normalStyle);
                int tcy = y + DrawUtil.getLabelHeight(id) / 2;
                // The region is invalidated only when the selection moves, so repainting the same
                // row each frame does not mark it dirty again.
                if (lastSelected != index) {
                    // Marks a 28-pixel band centred on the selected row, 14 above and 14 below its
                    // vertical centre, across the widget's width.
                    DrawUtil.invalidateRegion(0, tcy - 14, DrawUtil.getWidgetWidth(areaId), 28);
                    lastSelected = index;
                }
                DrawUtil.repaintInvalid(GameCanvas.getInstance().getGraphics());
            } else {
                DrawUtil.setLabelFont(id, selectedStyle);
            }
            DrawUtil.drawLabel(id, originX + x / 2 - DrawUtil.getLabelWidth(id) / 2, y);
            y += DrawUtil.fontHeight(selectedStyle) + gap;
        }
    }
}
