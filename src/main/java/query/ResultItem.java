package query;

import java.awt.Image;
import java.sql.ResultSet;
import java.sql.SQLException;

import selnoNix.BinaryResultSet;
import selnoNix.MadUtil;

/**
 * The item at one position of the current results: its id, name and image. Built off the event
 * thread; the constructor reads the database.
 */
public final class ResultItem {
    public int itemId = -1;
    public String name;
    public Image image;

    public ResultItem(int index, FilterSet set, int sortOrder, viz.Art art) {
        FilterModel model = art.filterModel;
        ResultSet rs = null;
        try {
            rs = model.getItemIds(index, index + 1);
            if (rs.next()) itemId = rs.getInt(1);
            FilterModel.close(rs);
            rs = null;
            if (itemId < 0) return;
            name = model.nameFor(itemId);
            rs = model.getThumbnails(new int[] { itemId }, 400, 400, 90);
            if (rs.next()) image = MadUtil.readImage(((BinaryResultSet) rs).getImageStream(2));
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            FilterModel.close(rs);
        }
    }
}
