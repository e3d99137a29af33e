"""Archive writer for ResourceArchive: <base>.idx (index) + <base>0.pkg (entry bytes).

Index, big-endian as DataOutputStream: short count, then per entry writeUTF name, int size,
int offset where offset = (packNumber << 24) | byteOffset (all entries go into pack 0).
"""
import os
import struct


def utf(s):
    """DataOutputStream.writeUTF: unsigned short length + modified UTF-8 bytes."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        elif c < 0x10000:
            b += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
        else:  # surrogate pair, each half encoded as 3 bytes
            c -= 0x10000
            b += utf(chr(0xD800 + (c >> 10)))[2:] + utf(chr(0xDC00 + (c & 0x3FF)))[2:]
    return struct.pack('>H', len(b)) + bytes(b)


def write_archive(outdir, base, entries):
    """entries: dict or list of (name, bytes). Writes outdir/base.idx and outdir/base0.pkg."""
    items = list(entries.items()) if isinstance(entries, dict) else list(entries)
    idx, pkg = [struct.pack('>h', len(items))], bytearray()
    for name, data in items:
        idx.append(utf(name) + struct.pack('>ii', len(data), len(pkg)))
        pkg += data
    os.makedirs(outdir, exist_ok=True)
    with open(os.path.join(outdir, base + '.idx'), 'wb') as f:
        f.write(b''.join(idx))
    with open(os.path.join(outdir, base + '0.pkg'), 'wb') as f:
        f.write(bytes(pkg))
