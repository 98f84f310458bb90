'use strict';
/*
 * Stand-in seed art for the app's Parse backend: writes the placeholder files the seed data
 * needs (PNG images, one-page or multi-page PDFs of plain shapes, and zip archives) with
 * Node's own zlib, so no binary file is kept in the repository.
 */
const zlib = require('zlib');

// ---------- PNG ----------

function pngChunk(type, data) {
  const len = Buffer.alloc(4);
  len.writeUInt32BE(data.length);
  const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(zlib.crc32(body) >>> 0);
  return Buffer.concat([len, body, crc]);
}

/**
 * An RGBA PNG of width x height; pixel(x, y) returns [r, g, b, a].
 */
function png(width, height, pixel) {
  const raw = Buffer.alloc((width * 4 + 1) * height);
  let o = 0;
  for (let y = 0; y < height; y++) {
    raw[o++] = 0; // no filter
    for (let x = 0; x < width; x++) {
      const c = pixel(x, y);
      raw[o++] = c[0];
      raw[o++] = c[1];
      raw[o++] = c[2];
      raw[o++] = c.length > 3 ? c[3] : 255;
    }
  }
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(width, 0);
  ihdr.writeUInt32BE(height, 4);
  ihdr[8] = 8; // bit depth
  ihdr[9] = 6; // RGBA
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    pngChunk('IHDR', ihdr),
    pngChunk('IDAT', zlib.deflateSync(raw)),
    pngChunk('IEND', Buffer.alloc(0)),
  ]);
}

/** A banner: a solid background with one solid shape in the middle. */
function bannerPng(width, height, background, shape, kind) {
  const cx = width / 2;
  const cy = height / 2;
  const r = Math.min(width, height) * 0.3;
  return png(width, height, (x, y) => {
    const dx = x - cx;
    const dy = y - cy;
    let inside;
    if (kind === 'circle') {
      inside = dx * dx + dy * dy <= r * r;
    } else if (kind === 'triangle') {
      inside = dy <= r && dy >= -r && Math.abs(dx) <= (dy + r) / 2;
    } else {
      inside = Math.abs(dx) <= r && Math.abs(dy) <= r;
    }
    return inside ? shape : background;
  });
}

// ---------- PDF ----------

function rgb(c) {
  return c.map((v) => (v / 255).toFixed(3)).join(' ');
}

/** Content-stream operators for one filled shape inside the box (x, y, w, h). */
function shapeOps(kind, color, x, y, w, h) {
  const fill = `${rgb(color)} rg\n`;
  if (kind === 'circle') {
    // Four Bezier arcs
    const k = 0.5523;
    const cx = x + w / 2;
    const cy = y + h / 2;
    const rx = w / 2;
    const ry = h / 2;
    return fill +
      `${cx + rx} ${cy} m\n` +
      `${cx + rx} ${cy + k * ry} ${cx + k * rx} ${cy + ry} ${cx} ${cy + ry} c\n` +
      `${cx - k * rx} ${cy + ry} ${cx - rx} ${cy + k * ry} ${cx - rx} ${cy} c\n` +
      `${cx - rx} ${cy - k * ry} ${cx - k * rx} ${cy - ry} ${cx} ${cy - ry} c\n` +
      `${cx + k * rx} ${cy - ry} ${cx + rx} ${cy - k * ry} ${cx + rx} ${cy} c\nf\n`;
  }
  if (kind === 'triangle') {
    return fill + `${x} ${y} m\n${x + w} ${y} l\n${x + w / 2} ${y + h} l\nh\nf\n`;
  }
  return fill + `${x} ${y} ${w} ${h} re\nf\n`;
}

/**
 * A PDF whose pages are given as { width, height, ops } (ops: content-stream text).
 */
function pdf(pages) {
  const objects = [];
  const pageIds = [];
  // 1: catalog, 2: pages; page and content objects follow.
  let next = 3;
  for (const page of pages) {
    const pageId = next++;
    const contentId = next++;
    pageIds.push(pageId);
    const stream = Buffer.from(page.ops, 'latin1');
    objects[pageId] = `<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.width} ${page.height}] ` +
      `/Resources << >> /Contents ${contentId} 0 R >>`;
    objects[contentId] = `<< /Length ${stream.length} >>\nstream\n${page.ops}\nendstream`;
  }
  objects[1] = '<< /Type /Catalog /Pages 2 0 R >>';
  objects[2] = `<< /Type /Pages /Kids [${pageIds.map((id) => `${id} 0 R`).join(' ')}] /Count ${pageIds.length} >>`;

  let out = '%PDF-1.4\n';
  const offsets = [];
  for (let id = 1; id < next; id++) {
    offsets[id] = Buffer.byteLength(out, 'latin1');
    out += `${id} 0 obj\n${objects[id]}\nendobj\n`;
  }
  const xref = Buffer.byteLength(out, 'latin1');
  out += `xref\n0 ${next}\n0000000000 65535 f \n`;
  for (let id = 1; id < next; id++) {
    out += `${String(offsets[id]).padStart(10, '0')} 00000 n \n`;
  }
  out += `trailer\n<< /Size ${next} /Root 1 0 R >>\nstartxref\n${xref}\n%%EOF\n`;
  return Buffer.from(out, 'latin1');
}

/** One page holding one filled shape. */
function shapePdf(width, height, kind, color) {
  const m = Math.min(width, height) * 0.1;
  return pdf([{ width, height, ops: shapeOps(kind, color, m, m, width - 2 * m, height - 2 * m) }]);
}

/** A pattern tile: a background square with a smaller shape in its middle. */
function patternPdf(size, background, kind, color) {
  const q = size / 4;
  return pdf([{ width: size, height: size,
    ops: shapeOps('square', background, 0, 0, size, size) + shapeOps(kind, color, q, q, 2 * q, 2 * q) }]);
}

/** A label background: a rounded-looking bar (rectangle with round ends). */
function labelPdf(width, height, color) {
  const r = height / 2;
  return pdf([{ width, height,
    ops: shapeOps('square', color, r, 0, width - 2 * r, height) +
      shapeOps('circle', color, 0, 0, height, height) +
      shapeOps('circle', color, width - height, 0, height, height) }]);
}

/**
 * A frame: one page per layer. Page 0 is the photo layer (left empty), page 1 the border ring
 * drawn as four bars of the given thickness.
 */
function framePdf(size, border, color) {
  const s = size;
  const b = border;
  const ring = shapeOps('square', color, 0, 0, s, b) + shapeOps('square', color, 0, s - b, s, b) +
    shapeOps('square', color, 0, b, b, s - 2 * b) + shapeOps('square', color, s - b, b, b, s - 2 * b);
  return pdf([
    { width: s, height: s, ops: '' },
    { width: s, height: s, ops: ring },
  ]);
}

// ---------- ZIP ----------

/**
 * A zip archive of { name, data } entries (deflated); directory entries are added for every
 * parent folder.
 */
function zip(entries) {
  const all = [];
  const dirs = new Set();
  for (const e of entries) {
    const parts = e.name.split('/');
    for (let i = 1; i < parts.length; i++) {
      const dir = parts.slice(0, i).join('/') + '/';
      if (!dirs.has(dir)) {
        dirs.add(dir);
        all.push({ name: dir, data: Buffer.alloc(0), dir: true });
      }
    }
    all.push({ name: e.name, data: Buffer.isBuffer(e.data) ? e.data : Buffer.from(e.data) });
  }

  const locals = [];
  const centrals = [];
  let offset = 0;
  for (const e of all) {
    const name = Buffer.from(e.name, 'utf8');
    const method = e.dir ? 0 : 8;
    const body = e.dir ? e.data : zlib.deflateRawSync(e.data);
    const crc = zlib.crc32(e.data) >>> 0;

    const local = Buffer.alloc(30);
    local.writeUInt32LE(0x04034b50, 0);
    local.writeUInt16LE(20, 4);
    local.writeUInt16LE(0x0800, 6); // UTF-8 names
    local.writeUInt16LE(method, 8);
    local.writeUInt16LE(0, 10); // time
    local.writeUInt16LE(0x21, 12); // date: 1980-01-01
    local.writeUInt32LE(crc, 14);
    local.writeUInt32LE(body.length, 18);
    local.writeUInt32LE(e.data.length, 22);
    local.writeUInt16LE(name.length, 26);
    local.writeUInt16LE(0, 28);
    locals.push(local, name, body);

    const central = Buffer.alloc(46);
    central.writeUInt32LE(0x02014b50, 0);
    central.writeUInt16LE(20, 4);
    central.writeUInt16LE(20, 6);
    central.writeUInt16LE(0x0800, 8);
    central.writeUInt16LE(method, 10);
    central.writeUInt16LE(0, 12);
    central.writeUInt16LE(0x21, 14);
    central.writeUInt32LE(crc, 16);
    central.writeUInt32LE(body.length, 20);
    central.writeUInt32LE(e.data.length, 24);
    central.writeUInt16LE(name.length, 28);
    central.writeUInt32LE(e.dir ? 0x10 : 0, 38);
    central.writeUInt32LE(offset, 42);
    centrals.push(central, name);

    offset += local.length + name.length + body.length;
  }
  const centralBuf = Buffer.concat(centrals);
  const end = Buffer.alloc(22);
  end.writeUInt32LE(0x06054b50, 0);
  end.writeUInt16LE(all.length, 8);
  end.writeUInt16LE(all.length, 10);
  end.writeUInt32LE(centralBuf.length, 12);
  end.writeUInt32LE(offset, 16);
  return Buffer.concat([...locals, centralBuf, end]);
}

module.exports = { png, bannerPng, pdf, shapePdf, patternPdf, labelPdf, framePdf, zip };
