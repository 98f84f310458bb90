/*
 * Groups six public Date fields with no behavior; each starts null until assigned.
 */
package unnamed;

import java.util.Date;

public final class PackageDates
{
	public Date createdDate;
	public Date updatedDate;
	public Date lastUsedDate;
	public Date expiryDate;
	public Date startDate;
	public Date endDate;
}
