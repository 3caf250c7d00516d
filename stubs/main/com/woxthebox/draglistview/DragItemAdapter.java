/*
 * Stand-in for com.woxthebox.draglistview.DragItemAdapter (the DragListView library, which no
 * registry serves). Written for this project from its callers; it is not that library's code.
 */
package com.woxthebox.draglistview;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.woxthebox.draglistview.swipe.ListSwipeItem;

import java.util.List;

/**
 * RecyclerView adapter over mItemList with stable ids from getUniqueItemId. Subclasses must call
 * super.onBindViewHolder so the holder's grab view can start a drag in its DragListView.
 */
public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH>
{
    protected List<T> mItemList;
    DragListView mDragListView;

    public DragItemAdapter()
    {
        setHasStableIds(true);
    }

    public void setItemList(List<T> itemList)
    {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    public List<T> getItemList()
    {
        return mItemList;
    }

    /** Index of the item (by equals) in mItemList, or -1. */
    public int getPositionForItem(T item)
    {
        return mItemList == null ? -1 : mItemList.indexOf(item);
    }

    public T removeItem(int pos)
    {
        if (mItemList == null || pos < 0 || pos >= mItemList.size())
        {
            return null;
        }
        T item = mItemList.remove(pos);
        notifyItemRemoved(pos);
        return item;
    }

    /** Moves one item, as a drag does, and shifts the ones between. */
    public void changeItemPosition(int fromPos, int toPos)
    {
        // Out-of-range positions throw here; the library's version checks both against the list
        // size and otherwise does nothing.
        mItemList.add(toPos, mItemList.remove(fromPos));
        notifyItemMoved(fromPos, toPos);
    }

    public abstract long getUniqueItemId(int position);

    @Override
    public long getItemId(int position)
    {
        return getUniqueItemId(position);
    }

    @Override
    public int getItemCount()
    {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position)
    {
        // Unlike the library's version, this does not hide the row of the item being dragged.
        holder.mDragListView = mDragListView;
    }

    @Override
    public void onViewRecycled(VH holder)
    {
        // A recycled row comes back closed, whatever row it is bound to next.
        if (holder.itemView instanceof ListSwipeItem)
        {
            ((ListSwipeItem) holder.itemView).resetSwipe(false);
        }
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder
    {
        public View mGrabView;
        DragListView mDragListView;

        /**
         * handleResId names the grab view inside itemView; without such a view the row cannot be
         * dragged. With dragOnLongPress a long press on it starts the drag, otherwise a touch does.
         */
        public ViewHolder(final View itemView, int handleResId, boolean dragOnLongPress)
        {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onItemClicked(v);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    return onItemLongClicked(v);
                }
            });

            mGrabView = itemView.findViewById(handleResId);
            if (mGrabView == null)
            {
                return;
            }
            if (dragOnLongPress)
            {
                mGrabView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        return startDrag() || (v == itemView && onItemLongClicked(v));
                    }
                });
            }
            else
            {
                mGrabView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                        {
                            startDrag();
                        }
                        return false;
                    }
                });
            }
        }

        private boolean startDrag()
        {
            return mDragListView != null && mDragListView.startDrag(this);
        }

        public void onItemClicked(View view)
        {
        }

        public boolean onItemLongClicked(View view)
        {
            return false;
        }
    }
}
