'use strict';
/*
 * Seed loader of the stand-in for the app's Parse backend: into an empty database it writes the
 * classes (with their permissions), the config values, and the data the app's jobs need:
 * packages of each asset type with their zip files of placeholder art, home banners, a current
 * and a past challenge with their data zips, a promotion, notifications and achievements.
 * A database that already holds packages is left as it is. Run by start.sh against the running
 * server (REST API, master key).
 */
const fs = require('fs');
const config = require('../config');
const art = require('./art');

const API = config.serverURL;
const FONT = process.env.SEED_FONT || require('path').join(__dirname, '../../../src/main/assets/fonts/DejaVuSans.ttf');

async function rest(method, path, body, contentType) {
  const headers = {
    'X-Parse-Application-Id': config.appId,
    'X-Parse-Master-Key': config.masterKey,
    'Content-Type': contentType || 'application/json',
  };
  const res = await fetch(`${API}/${path}`, {
    method,
    headers,
    body: body === undefined ? undefined : (Buffer.isBuffer(body) ? body : JSON.stringify(body)),
  });
  const text = await res.text();
  if (!res.ok) {
    throw new Error(`${method} ${path}: ${res.status} ${text}`);
  }
  return JSON.parse(text);
}

async function upload(name, data, contentType) {
  const file = await rest('POST', `files/${name}`, data, contentType);
  return { __type: 'File', name: file.name, url: file.url };
}

function date(d) {
  return { __type: 'Date', iso: d.toISOString() };
}

function daysFromNow(days) {
  return new Date(Date.now() + days * 24 * 3600 * 1000);
}

const ALWAYS_FROM = date(new Date('2020-01-01T00:00:00.000Z'));
const ALWAYS_TO = date(new Date('2099-12-31T00:00:00.000Z'));
// The app asks for supportedPlatforms == "Android"; a string, since the PostgreSQL adapter does
// not match a single value against an array column.
const ANDROID = 'Android';

const READ_ONLY = {
  find: { '*': true }, get: { '*': true }, count: { '*': true },
  create: {}, update: {}, delete: {}, addField: {}, protectedFields: {},
};
const MASTER_ONLY = {
  find: {}, get: {}, count: {}, create: {}, update: {}, delete: {}, addField: {}, protectedFields: {},
};
const CLASSES = {
  PFPackage: READ_ONLY,
  PFHomeBanner: READ_ONLY,
  PFNotification: READ_ONLY,
  PFPromotion: READ_ONLY,
  PFAchievement: READ_ONLY,
  // UploadTask saves new collages from signed-in users.
  PFCollage: Object.assign({}, READ_ONLY, {
    create: { requiresAuthentication: true }, addField: { requiresAuthentication: true },
  }),
  // CollageSubmitCallback saves one per shared challenge collage; nobody reads them back.
  PFUserCollage: Object.assign({}, MASTER_ONLY, {
    create: { requiresAuthentication: true }, addField: { requiresAuthentication: true },
  }),
  PFUserPackage: MASTER_ONLY,
};
// Fields that cloud code queries before any object has them.
const FIELDS = {
  // UploadTask sets the signed-in user as the author of an uploaded collage.
  PFCollage: { collageAuthor: { type: 'Pointer', targetClass: '_User' } },
  PFUserPackage: {
    user: { type: 'Pointer', targetClass: '_User' }, packageID: { type: 'Number' }, price: { type: 'Number' },
  },
};

// ---------- art ----------

const COLORS = {
  red: [220, 50, 47], orange: [240, 140, 30], yellow: [240, 200, 40], green: [60, 170, 80],
  teal: [30, 160, 160], blue: [40, 100, 220], purple: [140, 70, 200], pink: [230, 90, 160],
  gold: [200, 150, 30], gray: [120, 120, 120], white: [255, 255, 255], dark: [40, 40, 50],
};
const SHAPES = ['circle', 'square', 'triangle'];

function assetList(ids) {
  return JSON.stringify(ids.map((id, i) => ({ assetID: id, order: i, title: `Item ${i + 1}` })));
}

function labelInfo() {
  return JSON.stringify({
    Text: {
      fontId: 1, fontUrl: 'fonts/DejaVuSans.ttf', fontColor: '255;255;255;1',
      shadowColor: '0;0;0;0.5', shadowOffset: '1;-1',
    },
    'Text Background': {
      cuttingLeft: 20, cuttingRight: 20, padding: '{10, 30, 30, 10}', iosPadding: '{10, 30, 30, 10}',
    },
  });
}

function frameInfo(size, border) {
  const tiling = {};
  for (const side of ['left', 'right', 'top', 'bottom']) {
    tiling[side] = border;
    tiling[`${side}ResizingMode`] = 'stretch';
    tiling[`${side}TilingSteps`] = 1;
  }
  return JSON.stringify({
    frameWidth: size, frameHeight: size,
    defaultFrameScale: 1.0, maximumFrameScale: 1.5, minimumFrameScale: 0.5,
    changableBackground: false,
    config: {
      layers: [
        // The photo's opening: right and bottom are offsets from the frame's right and bottom edges.
        {
          layerType: 'photo', left: border, right: -border, top: border, bottom: -border,
          dockLeft: true, dockRight: true, dockTop: true, dockBottom: true,
          fixWidth: false, fixHeight: false, lockRatio: false,
        },
        Object.assign({ layerType: '9pieces' }, tiling),
      ],
    },
  });
}

/**
 * The package zip as PackageDownloadTask unpacks it: package.json (the asset list) and one
 * folder per asset id with the files its asset type reads.
 */
function packageZip(type, ids, colors) {
  const entries = [{ name: 'package.json', data: assetList(ids) }];
  ids.forEach((id, i) => {
    const color = COLORS[colors[i % colors.length]];
    const shape = SHAPES[i % SHAPES.length];
    switch (type) {
      case 'sticker':
      case 'collection':
        entries.push({ name: `${id}/sticker.pdf`, data: art.shapePdf(200, 200, shape, color) });
        break;
      case 'label':
        entries.push({ name: `${id}/label.pdf`, data: art.labelPdf(300, 80, color) });
        entries.push({ name: `${id}/info.json`, data: labelInfo() });
        break;
      case 'frame':
        entries.push({ name: `${id}/frame.pdf`, data: art.framePdf(400, 40, color) });
        entries.push({ name: `${id}/info.json`, data: frameInfo(400, 40) });
        break;
      case 'pattern':
        entries.push({ name: `${id}/pattern.pdf`, data: art.patternPdf(100, COLORS.white, shape, color) });
        break;
      default:
        throw new Error(`Unknown package type ${type}`);
    }
  });
  if (type === 'label') {
    // LabelAsset.getFontPath: fonts sit beside the asset folders.
    entries.push({ name: 'fonts/DejaVuSans.ttf', data: fs.readFileSync(FONT) });
  }
  return art.zip(entries);
}

// ---------- data ----------

// id, type, name, price (0 is free), flags; asset ids are id * 100 + 1, 2, 3.
const PACKAGES = [
  { id: 101, type: 'sticker', name: 'Basic Shapes', price: 0, weight: 1, colors: ['red', 'blue', 'green'], isNew: true },
  { id: 102, type: 'sticker', name: 'Party Stickers', price: 60, weight: 2, colors: ['pink', 'yellow', 'purple'] },
  { id: 103, type: 'sticker', name: 'Beta Stickers', price: 40, weight: 3, colors: ['gray'], inBeta: true },
  { id: 201, type: 'label', name: 'Simple Labels', price: 0, weight: 1, colors: ['blue', 'dark'] },
  { id: 202, type: 'label', name: 'Fancy Labels', price: 80, weight: 2, colors: ['purple', 'teal'], isNew: true },
  { id: 301, type: 'frame', name: 'Plain Frames', price: 0, weight: 1, colors: ['dark', 'white'] },
  { id: 302, type: 'frame', name: 'Gold Frames', price: 100, weight: 2, colors: ['gold', 'orange'] },
  { id: 401, type: 'pattern', name: 'Dots', price: 0, weight: 1, colors: ['teal', 'orange', 'pink'] },
  { id: 402, type: 'pattern', name: 'Shapes Pattern', price: 50, weight: 2, colors: ['green', 'blue', 'red'] },
  { id: 501, type: 'collection', name: 'Starter Collection', price: 150, weight: 1, colors: ['orange', 'teal', 'purple'] },
];
// Package 302 is on sale through the promotion below; package 102 is the trial package of the
// current challenge.
const PROMOTED_PACKAGE = 302;

async function seedPackage(p) {
  const ids = [1, 2, 3].slice(0, p.colors.length).map((n) => p.id * 100 + n);
  const color = COLORS[p.colors[0]];
  const shape = SHAPES[p.id % SHAPES.length];
  const zipFile = await upload(`package-${p.id}.zip`, packageZip(p.type, ids, p.colors), 'application/zip');
  const mini = await upload(`package-${p.id}-mini.png`, art.bannerPng(160, 160, COLORS.white, color, shape), 'image/png');
  const detail = await upload(`package-${p.id}-detail.png`, art.bannerPng(640, 320, color, COLORS.white, shape), 'image/png');
  await rest('POST', 'classes/PFPackage', {
    packageID: p.id,
    packageType: p.type,
    packageName: p.name,
    packageDescription: `${p.name}: ${ids.length} placeholder ${p.type} items.`,
    i18nPackageName: { fr: `${p.name} (fr)` },
    packageMiniBanner: mini.url,
    packageDetail: detail.url,
    packageFile: zipFile,
    packagePrice: p.price,
    packageWeight: p.weight,
    packageEmbedded: false,
    packageNew: !!p.isNew,
    inBeta: !!p.inBeta,
    deleted: false,
    supportedPlatforms: ANDROID,
    supportedLanguages: ['all'],
    exclusiveCountries: ['all'],
    packageStartDate: ALWAYS_FROM,
    packageEndDate: ALWAYS_TO,
    androidPackageApiVersion: 0,
  });
}

// Home banners: one of each type, plus the sign-in banner that BannerManager hides from
// signed-in users (id VersionInfo.getDefaultCodeB()).
const BANNERS = [
  { id: 1, type: 'main', name: 'Party time', action: 'mhtcl://package?packageID=102', color: 'pink', shape: 'circle' },
  { id: 2, type: 'sub', name: 'Gold frames on sale', action: 'mhtcl://promotion?promotionID=1', color: 'gold', shape: 'square' },
  { id: 3, type: 'featured', name: 'This week\'s challenge', action: 'mhtcl://challenge', color: 'teal', shape: 'triangle' },
  { id: 7077, type: 'sub', name: 'Sign in', action: 'mhtcl://signIn', color: 'blue', shape: 'circle' },
];

async function seedBanner(b, weight) {
  const image = await upload(`banner-${b.id}.png`,
    art.bannerPng(720, 360, COLORS[b.color], COLORS.white, b.shape), 'image/png');
  await rest('POST', 'classes/PFHomeBanner', {
    homeBannerID: b.id,
    homeBannerType: b.type,
    homeBannerName: b.name,
    homeBannerDescription: `${b.name} (placeholder banner)`,
    homeBannerAction: b.action,
    homeBannerDetail: image.url,
    homeBannerWeight: weight,
    inBeta: false,
    deleted: false,
    supportedPlatforms: ANDROID,
    supportedLanguages: ['all'],
    exclusiveCountries: ['all'],
    homeBannerStartDate: ALWAYS_FROM,
    homeBannerEndDate: ALWAYS_TO,
    androidHomeBannerApiVersion: 0,
  });
}

/** A 600x600 one-cell collage (ProjectStorage.loadProjectFromPath) with two stickers. */
function challengeFuzel(fuzelId, stickerAssets) {
  const created = '12:00:00 01:01:2024';
  const point = (id, x, y) => ({ pointID: id, value: `{${x}, ${y}}` });
  const line = (id, a, b) => ({ lineID: id, point1ID: a, point2ID: b });
  const photoFields = (center, size) => ({
    center: `{${center[0]}, ${center[1]}}`, size: `{${size}, ${size}}`, original_size: `{${size}, ${size}}`,
    rotation: 0, flippedHorizontally: false, flippedVertically: false,
  });
  return JSON.stringify({
    fuzelID: fuzelId, fuzelVersion: 1, decorVersion: 1, frameScale: 1.0,
    aspectRatioName: '1:1', gridSize: '{600.0, 600.0}', layoutID: 1, styleID: 0, templateID: 0,
    backgroundType: 'color', backgroundValue: 'RGB:{255; 255; 255}',
    dateCreated: created, dateModified: created, frameAID: 0,
    objects: [
      {
        className: 'MHTGrid', objectID: `${fuzelId}-grid`, gridVersion: 1, borderVersion: 1,
        pointForPointID: {
          1: point(1, 0.0, 0.0), 2: point(2, 600.0, 0.0), 3: point(3, 600.0, 600.0), 4: point(4, 0.0, 600.0),
        },
        lineForLineID: { 1: line(1, 1, 2), 2: line(2, 2, 3), 3: line(3, 3, 4), 4: line(4, 4, 1) },
        borderShadowEnabled: false, borderShadowBlurRadius: 0, borderShadowColor: 'ARGB:{0; 0; 0; 0}',
        borderShadowOffset: '{0.0, 0.0}',
        innerBorderWidth: 0, innerCornerRadius: 0, outerBorderWidth: 0, outerCornerRadius: 0,
        molds: [{
          moldID: 'mold-1', lineIDPaths: [[1, 2, 3, 4]],
          imageData: Object.assign({ className: 'LocalPhoto', imageID: 'photo-1', imagePath: 'photo1.png' },
            photoFields([300, 300], 600)),
        }],
      },
    ].concat(stickerAssets.map((assetId, i) => Object.assign({
      className: 'MHTClipArtSticker', objectID: `sticker-${i + 1}`, imageID: `sticker-${i + 1}`, clipArtAID: assetId,
    }, photoFields([200 + 200 * i, 200 + 200 * i], 150)))),
  });
}

// A current challenge (started, ends in a year) and a past one (ended five days ago).
const CHALLENGES = [
  { name: 'Party Collage', start: -1, end: 365, reward: 50, color: 'pink', packages: [102], stickers: [10201, 10202] },
  { name: 'Shapes Collage', start: -30, end: -5, reward: 30, color: 'blue', packages: [101], stickers: [10101, 10102] },
];

async function seedChallenge(c, index) {
  const fuzelId = `challenge-seed-${index + 1}`;
  const data = art.zip([
    { name: `${fuzelId}/fuzel.json`, data: challengeFuzel(fuzelId, c.stickers) },
    { name: `${fuzelId}/images/photo1.png`, data: art.bannerPng(600, 600, COLORS[c.color], COLORS.white, 'square') },
  ]);
  const fuzel = await upload('fuzel.zip', data, 'application/zip');
  const preview = await upload('preview.png', art.bannerPng(600, 600, COLORS[c.color], COLORS.yellow, 'circle'), 'image/png');
  await rest('POST', 'classes/PFCollage', {
    collageName: c.name,
    collageFuzel: fuzel,
    collagePreview: preview,
    collagePackageIDs: c.packages,
    groupsOfRelatedDecorObject: [c.stickers.map((_, i) => `sticker-${i + 1}`)],
    isAndroidUploaded: false,
    collageRewardCredits: c.reward,
    collageWeight: index,
    collageStartDate: date(daysFromNow(c.start)),
    collageEndDate: date(daysFromNow(c.end)),
    inBeta: false,
    deleted: false,
    supportedPlatforms: ANDROID,
    supportedLanguages: ['all'],
    exclusiveCountries: ['all'],
    androidCollageApiVersion: 0,
  });
}

async function seedRest() {
  await rest('POST', 'classes/PFPromotion', {
    promotionID: 1,
    promotionTitle: 'Gold frames for 9 credits',
    promotionType: '9csale',
    promotionOptions: { off: 9, target: { [PROMOTED_PACKAGE]: true } },
    promotionStartDate: ALWAYS_FROM,
    promotionEndDate: ALWAYS_TO,
    deleted: false,
  });
  for (const a of [
    { id: 'androidsignup', credits: 120 },
    { id: 'androidfirstshare', credits: 20 },
  ]) {
    await rest('POST', 'classes/PFAchievement', { achievementID: a.id, achievementAwardCredit: a.credits });
  }
  // NotificationStore.importPfNotifications reads the push payload layout.
  const notifications = [
    {
      notificationMessage: 'Gold frames are on sale now.',
      notificationPayload: { aps: { alert: 'Gold frames sale' }, data: { type: 'PROMO', extra: { pid: '1' } } },
    },
    {
      notificationMessage: 'Read about the new challenge.',
      notificationPayload: { title: 'New challenge', data: { type: 'URL', extra: { url: `${config.publicBase}/app-config.json` } } },
    },
  ];
  for (const n of notifications) {
    await rest('POST', 'classes/PFNotification', Object.assign({ supportedPlatforms: ANDROID }, n));
  }
  await rest('PUT', 'config', {
    params: {
      android199Credits: 1.99,
      android499Credits: 4.99,
      android699Credits: 6.99,
      geoLookupCountry: 'US',
      // AdConfig: the ad services are stand-ins that never load, so every ad is off.
      androidAppConfig: {
        editInterstitialAds: 0, shareInterstitialAds: 0, photoPickerBannerAds: 0, templateBannerAds: 0,
        assetBrowserBannerAds: 0, homeNativeAds: 0, discoveryNativeAds: 0, templateLoadingNativeAds: 0,
        discoveryNativeAdsAutoSliding: 5000,
        nativeAds: { displayFreq: 0, adRefreshRate: 0, poolRefreshRate: 0, poolSize: 0 },
        localAds: { bottomBar: [], native: [] },
      },
      // Written last: the seed is complete.
      seeded: true,
    },
    masterKeyOnly: { seeded: true },
  });
}

async function main() {
  const current = await rest('GET', 'config');
  if (current.params && current.params.seeded) {
    console.log('Seed data already loaded.');
    return;
  }
  const existing = await rest('GET', 'schemas');
  const names = new Set(existing.results.map((s) => s.className));
  if (names.has('PFPackage')) {
    const count = await rest('GET', 'classes/PFPackage?limit=0&count=1');
    if (count.count > 0) {
      throw new Error('The database holds part of the seed data: run start.sh --reseed');
    }
  }
  if (!fs.existsSync(FONT)) {
    throw new Error(`Label font ${FONT} is missing (the app's own asset font)`);
  }
  for (const [className, permissions] of Object.entries(CLASSES)) {
    if (names.has(className)) {
      await rest('PUT', `schemas/${className}`, { className, classLevelPermissions: permissions });
    } else {
      await rest('POST', `schemas/${className}`,
        { className, fields: FIELDS[className] || {}, classLevelPermissions: permissions });
    }
  }
  for (const p of PACKAGES) {
    await seedPackage(p);
  }
  for (let i = 0; i < BANNERS.length; i++) {
    await seedBanner(BANNERS[i], i + 1);
  }
  for (let i = 0; i < CHALLENGES.length; i++) {
    await seedChallenge(CHALLENGES[i], i);
  }
  await seedRest();
  console.log(`Seed data loaded: ${PACKAGES.length} packages, ${BANNERS.length} banners, ${CHALLENGES.length} challenges.`);
}

main().catch((e) => {
  console.error(e.message || e);
  process.exit(1);
});
