'use strict';
/*
 * Stand-in for the app's Parse backend: parse-server on PostgreSQL (files on disk through
 * @parse/fs-files-adapter, cloud functions in cloud/main.js) and, in the same process, the other
 * endpoints the app reads, each computed from the Parse data:
 *   GET /production.json, /development.json   cache times (VersionInfo.getPingUrl)
 *   GET /1/app/u/<userId>, /1/app-dev/u/<id>  a user's cache time (VersionInfo.resolveUrl, DateLoader)
 *   GET /code.php                              the user's country code (VersionInfo.getGeoLookupUrl)
 *   GET /app-config.json                       ad flags and the Parse endpoint (R.string.app_config_endpoint)
 * The Parse API itself is at /parse/. Started by start.sh.
 */
const fs = require('fs');
const path = require('path');
const config = require('./config');

// The files adapter keeps files under ./files of the working directory, and parse-server sets up
// its log folder when it is loaded: both go to the data folder.
fs.mkdirSync(path.join(config.dataDir, 'logs'), { recursive: true });
process.chdir(config.dataDir);
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(config.dataDir, 'logs');

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const EPOCH = new Date(0);

/** Latest updatedAt of a class, or the epoch when it has no objects. */
async function latestUpdate(className) {
  const query = new Parse.Query(className);
  query.descending('updatedAt');
  const latest = await query.first({ useMasterKey: true });
  return latest ? latest.updatedAt : EPOCH;
}

function isoDate(date) {
  return { __type: 'Date', iso: date.toISOString() };
}

async function parseConfig() {
  return Parse.Config.get({ useMasterKey: true });
}

async function main() {
  const parseServer = new ParseServer({
    databaseURI: config.databaseURI,
    appId: config.appId,
    clientKey: config.clientKey,
    masterKey: config.masterKey,
    serverURL: config.serverURL,
    publicServerURL: config.publicServerURL,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    logsFolder: path.join(config.dataDir, 'logs'),
    // Classes come from the seed loader; apps may only write the ones it made.
    allowClientClassCreation: false,
    encodeParseObjectInCloudFunction: true,
  });
  await parseServer.start();

  const app = express();
  app.use('/parse', parseServer.app);

  // Cache times of the store sections: a section is reloaded when its time is newer than the
  // one the app stored.
  const ping = async (req, res, next) => {
    try {
      const [packages, promotions, banners, achievements, collages] = await Promise.all([
        latestUpdate('PFPackage'), latestUpdate('PFPromotion'), latestUpdate('PFHomeBanner'),
        latestUpdate('PFAchievement'), latestUpdate('PFCollage'),
      ]);
      res.json({
        cacheTimePackages: isoDate(packages),
        cacheTimePromotions: isoDate(promotions),
        cacheTimeHomeBanner: isoDate(banners),
        cacheTimeAchievement: isoDate(achievements),
        cacheTimeCollages: isoDate(collages),
      });
    } catch (e) {
      next(e);
    }
  };
  app.get('/production.json', ping);
  app.get('/development.json', ping);

  // A user's cache time: the last change of the user or of the packages the user owns, as plain
  // text in the ISO form of Parse dates. Unknown ids get the epoch.
  const userTime = async (req, res, next) => {
    try {
      let time = EPOCH;
      const user = await new Parse.Query(Parse.User).get(req.params.id, { useMasterKey: true })
        .catch(() => null);
      if (user) {
        time = user.updatedAt;
        const owned = new Parse.Query('PFUserPackage');
        owned.equalTo('user', user);
        owned.descending('createdAt');
        const last = await owned.first({ useMasterKey: true });
        if (last && last.createdAt > time) {
          time = last.createdAt;
        }
      }
      res.type('text/plain').send(time.toISOString());
    } catch (e) {
      next(e);
    }
  };
  app.get('/1/app/u/:id', userTime);
  app.get('/1/app-dev/u/:id', userTime);

  // No address lookup here: the country is the config value "geoLookupCountry".
  app.get('/code.php', async (req, res, next) => {
    try {
      const country = (await parseConfig()).get('geoLookupCountry') || 'US';
      res.type('text/plain').send(String(country));
    } catch (e) {
      next(e);
    }
  });

  // The app config: the config value "androidAppConfig" (ad flags, local ads) and the address of
  // this Parse server.
  app.get('/app-config.json', async (req, res, next) => {
    try {
      const appConfig = Object.assign({}, (await parseConfig()).get('androidAppConfig') || {});
      appConfig.parseServerEndpoint = `${config.publicServerURL}/`;
      res.json(appConfig);
    } catch (e) {
      next(e);
    }
  });

  app.listen(config.port, config.host, () => {
    console.log(`Parse server for ${config.appId} on http://${config.host}:${config.port}/parse`);
  });
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
