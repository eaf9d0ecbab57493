/*
 * Lists saved games in a RecyclerView, with each table left after a schema query counted as one
 * savegame. The constructor and refreshData run the same query on sqlite_master. refreshData also
 * clears the highlight and rebinds every row. Tapping a row resets the previous row's colour and
 * highlights the new one. lastSelectedView, which the adapter and all holders share, remembers the
 * highlighted view. The raw table name is then handed to the click handler.
 */
package com.pridelio.chessboard.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.manager.ResourceManager;

public class SavegamesAdapter extends
        RecyclerView.Adapter<SavegamesAdapter.SavegamesViewHolder> {

    /**
     * Receives the table name unchanged, including any leading underscore that the displayed text
     * drops.
     */
    private final SavegamesAdapterOnClickHandler mClickHandler;

    private ResourceManager resourceManager;

    private String[] mSavegamesNameData;
    /**
     * The row view currently highlighted. Any holder's tap reads it to reset the previous row.
     */
    private View lastSelectedView;

    public SavegamesAdapter(Context context,
                            SavegamesAdapterOnClickHandler clickHandler,
                            SQLiteDatabase db) {
        resourceManager = new ResourceManager(context);
        mClickHandler = clickHandler;
        // sqlite_master lists every table. The conditions exclude Android's metadata table, the
        // autoincrement bookkeeping table and three named app tables, so each remaining row counts
        // as a savegame.
        final Cursor cursor = db.rawQuery("SELECT * FROM " +
                        " sqlite_master " +
                        " WHERE type='table'" +
                        " AND name != 'android_metadata'" +
                        " AND name != 'sqlite_sequence'" +
                        " AND name != 'current_game'" +
                        " AND name != 'savegame_template'" +
                        " AND name != 'custom_game'",
                null);
        // The array is sized from the cursor's row count, and the loop walks that same cursor, so
        // index stays within bounds.
        String[] savegames = new String[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            savegames[index] = cursor.getString(cursor.getColumnIndex("name"));
            index++;
        }
        cursor.close();
        mSavegamesNameData = savegames;
    }

    @Override
    public SavegamesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_loading_list_item,
                parent, false);
        return new SavegamesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SavegamesViewHolder savegamesViewHolder,
                                 int position) {
        String savegameName = mSavegamesNameData[position];
        // A leading underscore followed by a digit is removed for display only. For example,
        // "_1st" shows as "1st", while "_old" stays as it is. The data array keeps the raw name
        // for the click handler.
        savegameName = savegameName.charAt(0) == '_' &&
                Character.isDigit(savegameName.charAt(1))
                    ? savegameName.substring(1)
                    : savegameName;
        savegamesViewHolder.mTextViewSavegameName.setText(savegameName);
        // A highlighted row that is bound again, maybe to another savegame, loses its highlight.
        if (savegamesViewHolder.itemView == lastSelectedView)
            lastSelectedView.setBackgroundColor(resourceManager.getColorsFromAttrs(R.attr.colorMainDarkest));
    }

    @Override
    public int getItemCount() {
        // Returns zero rows when no name array is set.
        return mSavegamesNameData != null
                ? mSavegamesNameData.length
                : 0;
    }

    public void refreshData(SQLiteDatabase db) {
        // Resets the highlighted view to the normal colour before the query, since the rows are
        // rebound afterwards. The reference itself is kept.
        if (lastSelectedView != null)
            lastSelectedView.setBackgroundColor(resourceManager.getColorsFromAttrs(R.attr.colorMainDarkest));
        final Cursor cursor = db.rawQuery("SELECT * FROM " +
                        " sqlite_master " +
                        " WHERE type='table'" +
                        " AND name != 'android_metadata'" +
                        " AND name != 'sqlite_sequence'" +
                        " AND name != 'current_game'" +
                        " AND name != 'savegame_template'" +
                        " AND name != 'custom_game'",
                null);
        String[] savegames = new String[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            savegames[index] = cursor.getString(cursor.getColumnIndex("name"));
            index++;
        }
        cursor.close();
        mSavegamesNameData = savegames;
        // Makes the RecyclerView rebind every row from the new array.
        notifyDataSetChanged();
    }

    /**
     * Callback that receives the raw table name of a tapped row.
     */
    public interface SavegamesAdapterOnClickHandler {
        void onClick(String savegameName);
    }

    public class SavegamesViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView mTextViewSavegameName;
        private ResourceManager resourceManager;

        public SavegamesViewHolder(View view) {
            super(view);
            mTextViewSavegameName = view.findViewById(R.id.tv_savegame_name_load);
            resourceManager = new ResourceManager(view.getContext());
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // colorMainDarkest is the normal row colour and colorMainLighter the selected one. The
            // old row is reset before the new view is stored and highlighted.
            if (lastSelectedView != null)
                lastSelectedView.setBackgroundColor(resourceManager.getColorsFromAttrs(
                        R.attr.colorMainDarkest));
            lastSelectedView = view;
            view.setBackgroundColor(resourceManager.getColorsFromAttrs(R.attr.colorMainLighter));
            // Maps this holder to its current index in mSavegamesNameData, so the name matches the
            // row as it is now bound.
            int adapterPosition = getAdapterPosition();
            String savegameName = mSavegamesNameData[adapterPosition];
            mClickHandler.onClick(savegameName);
        }

    }

}
