'use strict';
/*
 * Settings of the local stand-in for the app's Parse backend, shared by the server (index.js),
 * the seed loader (seed/seed.js) and start.sh (which passes the same environment variables).
 * The keys below only identify this local test app to its own server.
 */
const path = require('path');

const port = Number(process.env.PARSE_PORT || 1337);
// Base address the app and the stored file URLs use to reach this server.
const publicBase = (process.env.PARSE_PUBLIC_BASE || `http://127.0.0.1:${port}`).replace(/\/+$/, '');

module.exports = {
  port,
  host: process.env.PARSE_HOST || '127.0.0.1',
  appId: process.env.PARSE_APP_ID || 'collage-app',
  clientKey: process.env.PARSE_CLIENT_KEY || 'collage-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'collage-master-key',
  databaseURI: process.env.PARSE_DATABASE_URI ||
    `postgres://postgres@127.0.0.1:5432/${process.env.PARSE_DB_NAME || 'collage'}`,
  dataDir: process.env.PARSE_DATA_DIR || path.join(__dirname, 'data'),
  publicBase,
  // Internal address of the Parse API (cloud code and the seed loader call it).
  serverURL: `http://127.0.0.1:${port}/parse`,
  publicServerURL: `${publicBase}/parse`,
};
