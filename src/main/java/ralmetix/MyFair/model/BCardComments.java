/*
 * Wraps a single comments string, exposed to Gson for JSON; it has no parcel support.
 */
package ralmetix.MyFair.model;

import com.google.gson.annotations.Expose;

public class BCardComments
{
	@Expose private String Comments;
	
	public String getComments()
	{
		return Comments;
	}
	public void setComments(String comments)
	{
		Comments = comments;
	}
	public BCardComments()
	{
		super();
	}
	
	public BCardComments(String comments)
	{
		super();
		this.Comments = comments;
	}
}
