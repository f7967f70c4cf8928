// Part of the voice converter stand-in (see AmrConvertUtils): decodes the SILK file argv[2]
// with silk-wasm to raw PCM (s16le, mono, 24000 Hz) in argv[3]; a failure exits non-zero.
const fs = require('fs');
const { decode } = require('silk-wasm');
decode(fs.readFileSync(process.argv[2]), 24000).then(r => fs.writeFileSync(process.argv[3], r.data));
