'use strict';
/*
 * Cloud code of the stand-in for the app's Parse backend: every cloud function the app calls
 * (StoreManager, UserPackageManager, PurchaseManager, AchievementManager, ChallengeManager), and
 * the rules that keep a user's credits, owned packages, achievements and completed challenges
 * in the server's hands.
 *
 * User fields: credit (Number), achievements (ids of unlocked PFAchievements), completedCollages
 * (ids of PFCollages whose reward was given). Owned packages: one PFUserPackage (user, packageID,
 * price) per package bought. Only the master key writes these.
 */

const FAIL = Parse.Error.SCRIPT_FAILED;
const MASTER = { useMasterKey: true };
const SERVER_FIELDS = ['credit', 'achievements', 'completedCollages'];

// Purchase SKUs of the app (AppPrefs) that unlock a flag on the user.
const SKU_FLAGS = {
  'com.zalsavel.fuzel.android.propack': 'haveAndroidProPack',
  'com.zalsavel.fuzel.android.layouts': 'haveAndroidSpecialLayouts',
  'com.zalsavel.fuzel.android.onetimeoffer': 'haveAndroidOneTimeOffer',
  'com.zalsavel.fuzel.android.removeads': 'haveAndroidRemoveAds',
};

function fail(message) {
  throw new Parse.Error(FAIL, message);
}

function requireUser(request) {
  if (!request.user) {
    fail('You need to sign in first');
  }
  return request.user;
}

// Credit changes of one user run one after another, so two purchases can't both spend the
// same credits.
const userQueues = new Map();

function serialized(userId, work) {
  const previous = userQueues.get(userId) || Promise.resolve();
  const run = previous.then(work, work);
  const tail = run.catch(() => {});
  userQueues.set(userId, tail);
  tail.then(() => {
    if (userQueues.get(userId) === tail) {
      userQueues.delete(userId);
    }
  });
  return run;
}

async function freshUser(user) {
  return new Parse.Query(Parse.User).get(user.id, MASTER);
}

/** The promotion the app applies too: the most recently started active one. */
async function activePromotion() {
  const now = new Date();
  const query = new Parse.Query('PFPromotion');
  query.notEqualTo('deleted', true);
  query.lessThanOrEqualTo('promotionStartDate', now);
  query.greaterThanOrEqualTo('promotionEndDate', now);
  query.descending('promotionStartDate');
  return query.first(MASTER);
}

function isTarget(options, packageId) {
  return !!options.target && typeof options.target === 'object' &&
    Object.prototype.hasOwnProperty.call(options.target, String(packageId));
}

/** price * (1 - off / 100) in the app's float arithmetic, truncated (PromotionManager). */
function ratioPrice(price, off) {
  const ratio = Math.fround(off / 100);
  const factor = Math.fround(1 - ratio);
  return Math.trunc(Math.fround(price * factor));
}

/** The price in credits after the active promotion, as PromotionManager.applyDiscounts shows it. */
function salePrice(pkg, promotion) {
  const price = pkg.get('packagePrice') || 0;
  if (!promotion) {
    return price;
  }
  const options = promotion.get('promotionOptions') || {};
  switch (promotion.get('promotionType')) {
    case 'widesale':
    case 'weekendsale':
      return ratioPrice(price, options.off);
    case '9csale':
      return isTarget(options, pkg.get('packageID')) ? options.off : price;
    case 'catsale':
      return pkg.get('packageType') === options.target ? ratioPrice(price, options.off) : price;
    default:
      return price;
  }
}

/** Credits given back for buying the package during a credit sale. */
function bonusCredits(pkg, promotion) {
  if (promotion && promotion.get('promotionType') === 'creditsale') {
    const options = promotion.get('promotionOptions') || {};
    if (isTarget(options, pkg.get('packageID'))) {
      return options.bonus || 0;
    }
  }
  return 0;
}

async function ownedPackageIds(user) {
  const query = new Parse.Query('PFUserPackage');
  query.equalTo('user', user);
  query.limit(1000);
  const rows = await query.find(MASTER);
  return new Set(rows.map((row) => row.get('packageID')));
}

function toPackageIds(value) {
  const list = Array.isArray(value) ? value : [value];
  const ids = list.map((id) => Number(id));
  if (ids.length === 0 || ids.some((id) => !Number.isInteger(id))) {
    fail('Invalid package id');
  }
  return Array.from(new Set(ids));
}

/** Packages that can be bought: on the store, not deleted. */
async function storePackages(ids) {
  const query = new Parse.Query('PFPackage');
  query.containedIn('packageID', ids);
  query.notEqualTo('deleted', true);
  query.limit(1000);
  const packages = await query.find(MASTER);
  if (packages.length < ids.length) {
    fail('This package is not available');
  }
  return packages;
}

/** Checks and spends the user's credits for the packages and records them as owned. */
async function buy(user, packages) {
  const promotion = await activePromotion();
  const current = await freshUser(user);
  const credit = current.get('credit') || 0;
  let total = 0;
  let bonus = 0;
  for (const pkg of packages) {
    total += salePrice(pkg, promotion);
    bonus += bonusCredits(pkg, promotion);
  }
  if (credit < total) {
    fail('Not enough credits');
  }
  if (bonus !== total) {
    current.increment('credit', bonus - total);
    await current.save(null, MASTER);
  }
  const rows = packages.map((pkg) => {
    const row = new Parse.Object('PFUserPackage');
    row.set('user', current);
    row.set('packageID', pkg.get('packageID'));
    row.set('price', salePrice(pkg, promotion));
    row.setACL(new Parse.ACL());
    return row;
  });
  await Parse.Object.saveAll(rows, MASTER);
  return { credit: current.get('credit'), packageIDs: packages.map((pkg) => pkg.get('packageID')) };
}

// StoreManager.purchasePackage: params packageID.
Parse.Cloud.define('purchasePackage11', async (request) => {
  const user = requireUser(request);
  const ids = toPackageIds(request.params.packageID);
  return serialized(user.id, async () => {
    const packages = await storePackages(ids);
    const owned = await ownedPackageIds(user);
    if (owned.has(ids[0])) {
      fail('You already have this package');
    }
    return buy(user, packages);
  });
});

// StoreManager.purchasePackages: params packageIDList.
Parse.Cloud.define('purchaseMultiPackages', async (request) => {
  const user = requireUser(request);
  const ids = toPackageIds(request.params.packageIDList);
  return serialized(user.id, async () => {
    const packages = await storePackages(ids);
    const owned = await ownedPackageIds(user);
    const rest = packages.filter((pkg) => !owned.has(pkg.get('packageID')));
    if (rest.length < packages.length) {
      // PurchasePacksFragment takes this answer as "all are owned now" and downloads every pack,
      // so the ones not owned yet are bought (and paid for) first.
      if (rest.length > 0) {
        await buy(user, rest);
      }
      fail("You've already purchased one of the packages");
    }
    return buy(user, packages);
  });
});

// UserPackageManager.syncUserPackages: the PFPackages the user owns.
Parse.Cloud.define('androidGetUserPackages', async (request) => {
  const user = requireUser(request);
  const owned = Array.from(await ownedPackageIds(user));
  if (owned.length === 0) {
    return [];
  }
  const query = new Parse.Query('PFPackage');
  query.containedIn('packageID', owned);
  query.notEqualTo('deleted', true);
  query.limit(1000);
  return query.find(MASTER);
});

// PurchaseManager.verifyPurchase: there is no store here to check a receipt against, so no
// receipt is ever answered "purchased".
Parse.Cloud.define('verifyAndroidReceipt', async () => 'unverified');

// PurchaseManager.erasePurchase: params sku; takes back what the SKU unlocked.
Parse.Cloud.define('androidRollbackPurchase', async (request) => {
  const user = requireUser(request);
  const flag = SKU_FLAGS[request.params.sku];
  return serialized(user.id, async () => {
    if (flag) {
      const current = await freshUser(user);
      current.set(flag, false);
      await current.save(null, MASTER);
    }
    return 'rolledBack';
  });
});

// AchievementManager.unlockAchievement: params achievementID; its credits are given once.
Parse.Cloud.define('unlockAchievement', async (request) => {
  const user = requireUser(request);
  const achievementId = String(request.params.achievementID || '');
  const query = new Parse.Query('PFAchievement');
  query.equalTo('achievementID', achievementId);
  const achievement = await query.first(MASTER);
  if (!achievement) {
    fail('This achievement does not exist');
  }
  return serialized(user.id, async () => {
    const current = await freshUser(user);
    if ((current.get('achievements') || []).includes(achievementId)) {
      fail('You have already unlocked this achievement');
    }
    const award = achievement.get('achievementAwardCredit') || 0;
    current.addUnique('achievements', achievementId);
    if (award) {
      current.increment('credit', award);
    }
    await current.save(null, MASTER);
    return { credit: current.get('credit'), awarded: award };
  });
});

// ChallengeManager.markChallengeCompleted: params collage (the PFCollage id); its reward is
// given once.
Parse.Cloud.define('androidFinishedChallengeCollage110', async (request) => {
  const user = requireUser(request);
  const collageId = String(request.params.collage || '');
  const collage = await new Parse.Query('PFCollage').get(collageId, MASTER).catch(() => null);
  if (!collage || collage.get('deleted') === true) {
    fail('This challenge is not available');
  }
  const start = collage.get('collageStartDate');
  if (!start || start > new Date()) {
    fail('This challenge has not started yet');
  }
  return serialized(user.id, async () => {
    const current = await freshUser(user);
    if ((current.get('completedCollages') || []).includes(collageId)) {
      fail('You have already completed this challenge');
    }
    const reward = collage.get('collageRewardCredits') || 0;
    current.addUnique('completedCollages', collageId);
    if (reward) {
      current.increment('credit', reward);
    }
    await current.save(null, MASTER);
    return { credit: current.get('credit'), reward };
  });
});

// A new user starts with the sign-up achievement's credits; afterwards only the server changes
// credits, achievements and completed challenges.
Parse.Cloud.beforeSave(Parse.User, async (request) => {
  if (request.master) {
    return;
  }
  const user = request.object;
  if (!request.original) {
    const query = new Parse.Query('PFAchievement');
    query.equalTo('achievementID', 'androidsignup');
    const signUp = await query.first(MASTER);
    user.set('credit', signUp ? signUp.get('achievementAwardCredit') || 0 : 0);
    user.set('achievements', signUp ? ['androidsignup'] : []);
    user.set('completedCollages', []);
    return;
  }
  for (const key of SERVER_FIELDS) {
    if (user.dirty(key)) {
      throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, `${key} is set by the server`);
    }
  }
});
