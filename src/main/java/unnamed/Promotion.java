package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Represents an active promotion. */
public final class Promotion
{
	/** ID. */
	public int promotionId;
	/** Promotion title. */
	public String title;
	/** Promotion type. */
	public SaleType saleType;
	/** IDs of the target packages. */
	public List<String> packageIds;
	/** Whether a category is used. */
	public boolean usesCategory;
	/** Target package type. */
	public String targetType;
	/** True if the discount is given as a ratio. */
	public boolean discounted;
	/** Discount ratio. */
	public float discountRatio;
	/** Discount price (for 9c sale). */
	public int discountOff;
	/** Bonus credits. */
	public int bonusCredit;

	/** Types of sale. */
	public enum SaleType
	{
		NINE_CENT_SALE,
		CAT_SALE,
		CREDIT_SALE,
		WEEKEND_SALE,
		WIDE_SALE
	}

	/**
	 * Only the keys of options.target become package IDs; their values are ignored. This replaces
	 * packageIds and clears usesCategory.
	 */
	public final void readTargets(JSONObject options) throws JSONException
	{
		final JSONObject targetObj = options.getJSONObject("target");
		final Iterator<String> keys = targetObj.keys();
		usesCategory = false;
		packageIds = new ArrayList<String>();
		while (keys.hasNext())
		{
			final String key = keys.next();
			packageIds.add(key);
		}
	}
}
