#!/usr/bin/env bash
# Makes the asset databases (mp3.db for vn, mp3-en.db, mp3-zh.db) from build/db.sql and a small
# plain cover image per novel, into src/main/assets. Run it again after changing db.sql.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out="$base/src/main/assets"
mkdir -p "$out/cover"
for pair in vn:mp3.db en:mp3-en.db zh:mp3-zh.db; do
  lang=${pair%%:*}; file="$out/${pair#*:}"
  rm -f "$file"
  python3 - "$file" "$lang" "$base/build/db.sql" <<'PY'
import sqlite3, sys
db = sqlite3.connect(sys.argv[1])
db.execute("PRAGMA page_size = 1024")
db.executescript("CREATE TEMP TABLE lang(value TEXT); INSERT INTO temp.lang VALUES ('%s');" % sys.argv[2]
                 + open(sys.argv[3], encoding="utf-8").read())
db.commit()
db.execute("VACUUM")
db.close()
PY
done
# One 48x64 single-colour PNG per novel id, named cover/<novel_id>.png as db.sql expects.
python3 - "$out" <<'PY'
import glob, os, sqlite3, struct, sys, zlib
out = sys.argv[1]
def png(path, rgb, w=48, h=64):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
    open(path, "wb").write(data)
for f in glob.glob(os.path.join(out, "mp3*.db")):
    for (nid,) in sqlite3.connect(f).execute("SELECT novel_id FROM novel"):
        n = int(nid)
        png(os.path.join(out, "cover", "%s.png" % nid), ((n * 70) % 200 + 40, (n * 130) % 200 + 40, (n * 40) % 200 + 40))
PY
