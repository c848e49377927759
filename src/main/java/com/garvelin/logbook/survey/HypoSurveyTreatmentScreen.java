/*
 * Holds the treatment page of the hypo survey: the base class's main adapter, a second assistance
 * adapter, a did-you-require-assistance flag and a free-text answer. fillEditIndices snapshots the
 * selected positions of both grids, the flag and the text into the edit fields. applyEditIndices
 * later writes that snapshot back into the adapters' items and the live fields, so fill must run
 * before apply for anything to be restored. getSelectedItemsWithOverlays turns the selected main
 * items into display views and marks the ones that carry typed input with a small icon.
 */
package com.garvelin.logbook.survey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.garvelin.library.adapter.MultiselectGridViewAdapter;
import com.garvelin.library.ui.MultiselectGridView;
import com.garvelin.logbook.R;
import com.garvelin.logbook.adapter.HypoSurveyAdapter;
import com.garvelin.logbook.fragment.HypoSurveyScreenFragment;
import com.garvelin.logbook.ui.HypoSurveyCellItemView;

import java.util.ArrayList;

public class HypoSurveyTreatmentScreen extends HypoSurveyScreen
{
  private HypoSurveyAdapter mAssistanceAdapter;
  private boolean mDidYouRequireAssistance;
  private String mAnythingElse;
  
  protected static final long serialVersionUID = 0L;
  
  /**
   * Snapshot fields, written only by fillEditIndices and read only by applyEditIndices.
   */
  private ArrayList<Integer> mAssistanceEditIndices;
  private boolean mEditAssistance;
  private String mEditComment;

  public HypoSurveyTreatmentScreen(HypoSurveyAdapter adapter)
  {
    // Delegates with zero offsets and no assistance adapter or text, so setAssistanceAdapter has
    // to be called before fillEditIndices or applyEditIndices reach the assistance adapter.
    this(0, 0, adapter, null, null, null);
  }
  
  public HypoSurveyTreatmentScreen(int positionOffset, int editOffset, HypoSurveyAdapter adapter, HypoSurveyAdapter assistanceAdapter, String sAnythingElse, String sEditAnythingElse)
  {
    super(positionOffset, editOffset, adapter, sAnythingElse, sEditAnythingElse);
    mAssistanceAdapter = assistanceAdapter;
  }

  public HypoSurveyAdapter getAssistanceAdapter()
  {
    return mAssistanceAdapter;
  }

  public void setAssistanceAdapter(HypoSurveyAdapter assistanceAdapter)
  {
    this.mAssistanceAdapter = assistanceAdapter;
  }

  public String getAnythingElse()
  {
    return mAnythingElse;
  }

  public void setAnythingElse(String anythingElse)
  {
    this.mAnythingElse = anythingElse;
  }

  public boolean getDidYouRequireAssistance()
  {
    return mDidYouRequireAssistance;
  }

  public void setDidYouRequireAssistance(boolean didYouRequireAssistance)
  {
    this.mDidYouRequireAssistance = didYouRequireAssistance;
  }

  /**
   * Copies base onto a new bitmap with the same size and config, then draws icon so its
   * bottom-right corner meets base's; a 100x100 base with a 20x20 icon puts the icon at (80, 80),
   * and neither input is altered.
   */
  private Bitmap overlayWithSmallIcon(Bitmap base, Bitmap icon)
  {
    Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
    Canvas canvas = new Canvas(result);
    canvas.drawBitmap(base, new Matrix(), null);
    canvas.drawBitmap(icon, base.getWidth() - icon.getWidth(), base.getHeight() - icon.getHeight(), null);
    return result;
  }

  public ArrayList<HypoSurveyCellItemView> getSelectedItemsWithOverlays(Context context, Bitmap icon)
  {
    ArrayList<HypoSurveyCellItemView> result = new ArrayList<HypoSurveyCellItemView>();
    String other = context.getResources().getString(R.string.other);
    // Walks the items in adapter order, so the returned views keep the grid's ordering and skip
    // unselected items.
    ArrayList<HypoSurveyCellItem> items = (ArrayList<HypoSurveyCellItem>) mAdapter.getItems();
    for (int i = 0; i < items.size(); i++)
    {
      HypoSurveyCellItem current = items.get(i);
      if (current.isSelected())
      {
        HypoSurveyCellItemView newItem = new HypoSurveyCellItemView(context);
        // An item keeps its plain selected bitmap when it has no prompt input, or when its
        // description matches the localized "other" string ignoring case; only other items with
        // typed input get the icon overlay.
        if (current.getPromptInput() == null || current.getPromptInput().length() <= 0 || current.getDescrption().equalsIgnoreCase(other))
          newItem.setImage(current.getSelectedBitmap());
        else
          newItem.setImage(overlayWithSmallIcon(current.getSelectedBitmap(), icon));
        newItem.setText(current.getDescrption());
        newItem.setTextColor(context.getResources().getColor(R.color.bgVeryHigh));
        result.add(newItem);
      }
    }

    return result;
  }

  @Override
  public void applyEditIndices(int position)
  {
    // A null snapshot means fillEditIndices found no adapter owner, so nothing is restored.
    if (mEditIndices != null)
    {
      ArrayList<HypoSurveyCellItem> items = (ArrayList<HypoSurveyCellItem>) getAdapter().getItems();
      // disableOtherItems runs twice: first with false before selections are reset, then again at
      // the end with the restored selection state of position.
      getAdapter().disableOtherItems(position, false);
      for (int i = 0; i < items.size(); i++)
        items.get(i).setSelected(mEditIndices.contains(i));
      ArrayList<HypoSurveyCellItem> assistanceItems = (ArrayList<HypoSurveyCellItem>) getAssistanceAdapter().getItems();
      for (int i = 0; i < assistanceItems.size(); i++)
        assistanceItems.get(i).setSelected(mAssistanceEditIndices.contains(i));
      mDidYouRequireAssistance = mEditAssistance;
      mAnythingElse = mEditComment;
      // position must be a valid index into the main item list.
      getAdapter().disableOtherItems(position, items.get(position).isSelected());
      getAssistanceAdapter().notifyDataSetChanged();
      // The fragment is notified only after both grids, the flag and the text are restored, so it
      // sees the final state.
      HypoSurveyScreenFragment.treatmentStateChanged(this);
    }
  }

  @Override
  public void fillEditIndices()
  {
    // Without an owner there are no selected indices to read, so the snapshot is cleared and a
    // later applyEditIndices does nothing.
    if (getAdapter() != null && getAdapter().getOwner() != null)
    {
      mEditIndices = getAdapter().getOwner().getSelectedIndices();
      // The assistance adapter is read without its own check, so it must have an owner whenever
      // the main adapter does.
      mAssistanceEditIndices = getAssistanceAdapter().getOwner().getSelectedIndices();
      mEditAssistance = mDidYouRequireAssistance;
      mEditComment = mAnythingElse;
    }
    else
    {
      mEditIndices = null;
    }
  }
}
