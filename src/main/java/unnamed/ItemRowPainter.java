package unnamed;

public class ItemRowPainter {
    private static final int selectedStyle = Engine.getFont(1);
    private static final int normalStyle = Engine.getFont(0);
    private static int lastSelected = -1;

    public static void resetSelection(int areaId) {
        Engine.resetWidget(areaId);
        Engine.setWidgetSize(areaId, Engine.getScreenWidth(), Engine.getScreenHeight());
        // Forces the next drawItemRow call to invalidate the selected row even if the index has
        // not changed.
        lastSelected = -1;
    }

    public static void releaseItem(int id) {
        Engine.releaseWidget(id);
    }

    public static boolean isItemActive(int areaId) {
        Engine.setIntField(areaId, 29, Engine.createLabel(26, selectedStyle));
        return Engine.layoutWidget(areaId);
    }

    public static void drawItemRow(int areaId, int originX, int originY) {
        int gap = Engine.itemSpacing;
        int count = Engine.getListSize(areaId);
        int sel = Engine.getSelectedIndex(areaId);
        int id = Engine.getIntField(areaId, 29);
        int x = Engine.getWidgetWidth(areaId);
        // Centres the block of count rows vertically: count row heights plus count - 1 gaps.
        // Example: height 100, 3 rows of font height 20, gap 5 gives (100 - 10 - 60) / 2 = 15.
        int y = originY + (Engine.getWidgetHeight(areaId) - (count - 1) * gap
                - count * Engine.getFontHeight(selectedStyle)) / 2;
        for (int index = 0; index < count; index++) {
            Engine.setLabelText(id, Engine.getListItemText(areaId, index));
            if (index == sel) {
                // The selected row uses normalStyle and every other row uses selectedStyle, the
                // reverse of what the field names suggest.
                Engine.setLabelFont(id, normalStyle);
                int tcy = y + Engine.getLabelHeight(id) / 2;
                // The region is invalidated only when the selection moves, so repainting the same
                // row each frame does not mark it dirty again.
                if (lastSelected != index) {
                    // Marks a 28-pixel band centred on the selected row, 14 above and 14 below its
                    // vertical centre, across the widget's width.
                    Engine.invalidateRegion(0, tcy - 14, Engine.getWidgetWidth(areaId), 28);
                    lastSelected = index;
                }
                Engine.repaintInvalid(GameCanvas.getInstance().getGraphics());
            } else {
                Engine.setLabelFont(id, selectedStyle);
            }
            Engine.drawLabel(id, originX + x / 2 - Engine.getLabelWidth(id) / 2, y);
            y += Engine.getFontHeight(selectedStyle) + gap;
        }
    }
}
