/*
 * Reads the current promotion from the Parse local datastore and turns its JSON options into a
 * Promotion, which applyDiscounts then uses to set discount prices or bonus credit on packages.
 * loadActivePromotion must run first; until it finds a promotion, applyDiscounts changes nothing.
 * A later load that finds no promotion keeps the previous activePromotion, while loaded and
 * lastLoadTime are updated either way.
 */
package unnamed;

import com.zalsavel.fuzel.store.data.PFPackage;
import com.zalsavel.fuzel.store.data.PFPromotion;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Promotion.SaleType;

/** Loads active promotion. */
final class PromotionManager
{
	private PromotionManager()
	{
	}

	public static PromotionManager getInstance()
	{
		if (instance == null)
		{
			synchronized (lock)
			{
				if (instance == null)
					instance = new PromotionManager();
			}
		}
		return instance;
	}

	/** Loads active promotion from Parse local database. */
	public final void loadActivePromotion() throws JSONException
	{
		ParseQuery<PFPromotion> query = ParseQuery.getQuery(PFPromotion.class);
		Date currentDate = Calendar.getInstance().getTime();
		query.fromPin("promotions");
		query.fromLocalDatastore();
		// Keeps pinned promotions that are not deleted and whose start and end dates enclose now;
		// the latest start wins when several overlap.
		query.whereNotEqualTo("deleted", true);
		query.whereLessThanOrEqualTo("promotionStartDate", currentDate);
		query.whereGreaterThanOrEqualTo("promotionEndDate", currentDate);
		query.orderByDescending("promotionStartDate");
		PFPromotion pfPromotion = null;
		try
		{
			// getFirst throws when nothing matches; the exception is swallowed, so an empty result
			// leaves pfPromotion null.
			pfPromotion = query.getFirst();
		}
		catch (ParseException e)
		{
		}
		if (pfPromotion != null)
		{
			Promotion promotion = new Promotion();
			promotion.promotionId = pfPromotion.getPromotionId();
			promotion.title = pfPromotion.getTitle();
			// An unrecognised type leaves saleType null, and the switch below then throws a
			// NullPointerException.
			String type = pfPromotion.getType();
			if (type.equals("9csale"))
				promotion.saleType = SaleType.NINE_CENT_SALE;
			else if (type.equals("widesale"))
				promotion.saleType = SaleType.WIDE_SALE;
			else if (type.equals("catsale"))
				promotion.saleType = SaleType.CAT_SALE;
			else if (type.equals("weekendsale"))
				promotion.saleType = SaleType.WEEKEND_SALE;
			else if (type.equals("creditsale"))
				promotion.saleType = SaleType.CREDIT_SALE;

			JSONObject options = pfPromotion.getOptions();

			switch (promotion.saleType)
			{
			case NINE_CENT_SALE:
				// For a nine-cent sale, off is a fixed price, not a ratio.
				promotion.discountOff = options.getInt("off");
				promotion.discounted = false;
				promotion.readTargets(options);
				break;

			case CAT_SALE:
				// off is a percentage: off 25 gives a ratio of 0.25.
				promotion.discountRatio = options.getInt("off") / 100.f;
				promotion.discounted = true;
				promotion.usesCategory = true;
				// target here is a package type string, unlike the target object that readTargets
				// reads.
				promotion.targetType = options.getString("target");
				break;

			case WIDE_SALE:
			case WEEKEND_SALE:
				promotion.discountRatio = options.getInt("off") / 100.f;
				promotion.discounted = true;
				// No package list: every package passed to applyDiscounts is discounted.
				promotion.packageIds = null;
				promotion.usesCategory = false;
				break;

			case CREDIT_SALE:
				// Credit sales add bonus credit and leave discounted at its default of false.
				promotion.bonusCredit = options.getInt("bonus");
				promotion.readTargets(options);
				break;
			}
			activePromotion = promotion;
		}

		loaded = true;
		lastLoadTime = System.currentTimeMillis();
	}

	public final void applyDiscounts(List<PFPackage> packages)
	{
		if (activePromotion != null)
		{
			switch (activePromotion.saleType)
			{
			case WIDE_SALE:
			case WEEKEND_SALE:
				for (PFPackage pfPackage : packages)
				{
					// Example: ratio 0.25 and price 400 give 400 * 0.75 = 300; the cast truncates,
					// so a price of 399 gives 299.
					float discountFactor = 1.f - activePromotion.discountRatio;
					pfPackage.setDiscounted(true);
					pfPackage.setDiscountPrice((int) (pfPackage.getPrice() * discountFactor));
				}
				break;

			case NINE_CENT_SALE:
				for (PFPackage pfPackage : packages)
				{
					// Resets first so packages outside the target list lose any earlier discount.
					pfPackage.setDiscounted(false);
					pfPackage.setDiscountPrice(0);
					// Each stored id is parsed with Integer.valueOf on every comparison; a
					// non-numeric id throws NumberFormatException.
					for (String _pkgId : activePromotion.packageIds)
					{
						if (pfPackage.getPackageId() == Integer.valueOf(_pkgId))
						{
							pfPackage.setDiscounted(true);
							pfPackage.setDiscountPrice(activePromotion.discountOff);
							break;
						}
					}
				}
				break;
				
			case CAT_SALE:
				for (PFPackage pfPackage : packages)
				{
					float discountFactor = 1.f - activePromotion.discountRatio;
					pfPackage.setDiscounted(false);
					pfPackage.setDiscountPrice(0);
					// Only packages whose type equals targetType get the ratio discount; all
					// others stay reset.
					if (pfPackage.getType().equals(activePromotion.targetType))
					{
						pfPackage.setDiscounted(true);
						pfPackage.setDiscountPrice((int) (pfPackage.getPrice() * discountFactor));
					}
				}
				break;
				
			case CREDIT_SALE:
				for (PFPackage pfPackage : packages)
				{
					pfPackage.setDiscounted(false);
					pfPackage.setDiscountPrice(0);
					// Matched packages get bonus credit, but their discount flag and price are
					// still cleared; unmatched packages keep any bonus set earlier.
					for (String _pkgId : activePromotion.packageIds)
					{
						if (pfPackage.getPackageId() == Integer.valueOf(_pkgId))
						{
							pfPackage.setBonusCredit(activePromotion.bonusCredit);
							break;
						}
					}
				}
				break;
			}
		}
	}
	
	// The currently active promotion
	Promotion activePromotion;
	/** True if promotion is loaded. */
	boolean loaded;
	/** Last load-time. */
	long lastLoadTime;

	// singleton
	private static PromotionManager instance;
	private static final Object lock = new Object();
}
