/*
 * Renders one comment as a list row: the commenter's name and rounded picture, the comment text
 * and its formatted date. createView inflates plan_comment_item only when no view is passed in,
 * caches its child views in a ViewHolder tag, then fills them from the stored CommentWrapper.
 * Tapping the picture opens the commenter's profile, passing the owner serialized as a string
 * extra.
 */
package com.pelvador.craze.intents;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.CommentWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.profile.ProfilePageElement;
import com.pelvador.craze.utilities.ImageUtils;

public class PlanCommentElement implements IPlanElement
{
  private int mResourceId = R.layout.plan_comment_item;
  private CommentWrapper mComment;
  public PlanCommentElement()
  { }

  /**
   * Chains to the no-argument constructor before storing the comment.
   */
  public PlanCommentElement(CommentWrapper comment)
  {
    this();

    mComment = comment;
  }

  @Override
  public View createView(View convertView, LayoutInflater inflater, ViewGroup parent)
  {
    View view = convertView;

    // A recycled view already carries a ViewHolder tag, so lookups by id run only when a new row
    // is inflated.
    if (view == null)
    {
      view = inflater.inflate(mResourceId, parent, false);
      ViewHolder holder = new ViewHolder();

      holder.name = (TextView)view.findViewById(R.id.commenter_name);
      holder.date = (TextView)view.findViewById(R.id.comment_date);
      holder.text = (TextView)view.findViewById(R.id.comment);
      holder.creatorIcon = ((ImageView)view.findViewById(R.id.commenter_icon));
      view.setTag(holder);
    }

    ViewHolder holder = (ViewHolder)view.getTag();
    // Context of the row view, captured so the click handler can start the profile activity.
    final Context context = view.getContext();

    holder.name.setText(mComment.getOwner().getDisplayName());
    String imageUrl = mComment.getOwner().getPictureUrl();
    ImageUtils.loadRoundedPictureImage(imageUrl, holder.creatorIcon, R.drawable.ic_user);

    // Set listener to go to the comment's creator's profile
    holder.creatorIcon.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        // The listener is set on each bind and reads this element's comment, so a recycled row
        // opens the profile for the comment it now shows.
        String serialiazedActor = UserWrapper.serializeUser(mComment.getOwner());
        Intent intent = new Intent(context, ProfileFragmentActivity.class);
        // The owner travels as a serialized string under the key SerializedUser.
        intent.putExtra("SerializedUser", serialiazedActor);
        context.startActivity(intent);
      }
    });

    holder.text.setText(mComment.getText());
    String activityDateText = ProfilePageElement.formatActivityDate(view.getContext(), mComment.getDate());
    holder.date.setText(activityDateText);

    return view;
  }

  public CommentWrapper getComment()
  {
    return mComment;
  }

  /**
   * Holds the four child views found once per inflated row.
   */
  private class ViewHolder
  {
    public TextView name;
    public ImageView creatorIcon;
    public TextView date;
    public TextView text;
  }
}
