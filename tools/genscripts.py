"""Story and tutorial script assembler: tools/scripts/*.txt -> <outdir>/out.idx + out0.pkg and <outdir>/t1..t5.

Usage: python3 tools/genscripts.py OUTDIR

Source: one command per line, `op arg arg ...` (shlex quoting), `# comment`, `:label` marks the next command,
`include NAME` inlines tools/scripts/NAME.txt. Files named _*.txt are include-only; t1..t5 are tutorials
(written as plain files), every other file is a story script stored in the out archive under its name.

Binary (read by DialogListener / GameScreen.loadScript): short commandCount, then per command
short size (bytes after it), byte opcode, args. Strings are writeUTF. Jump targets are command indexes.
Tile arguments (T, P) are converted to pixels: unit/camera x = tx*16+8, y = ty*16+12; trigger x = tx*16, y = ty*16.
"""
import os
import shlex
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from pack import utf, write_archive  # noqa: E402

SRC = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'scripts')

# name: (opcode, arg spec, constant tail). Spec: S string, B byte, Z bool (0/1), H short, I int,
# T tile x y, P byte count + tile pairs, s byte count + strings, h short count + shorts, C condition.
OPS = {
    'player': (2, 'S'), 'unit': (3, 'SSB'), 'face': (4, 'SB'), 'pos': (5, 'STZ'), 'show': (6, 'SZ'),
    'say': (8, 'SS', b'\0\0\0\0'), 'lockmenu': (9, 'Z'), 'map': (11, 'S'), 'if': (12, 'C'),
    'set': (16, 'SI'), 'pan': (18, 'TZ'), 'trigger': (21, 'SP'), 'script': (22, 'SBS'),
    'done': (23, ''), 'task': (25, 'H'), 'choose': (28, 'SSs'), 'end': (29, ''), 'item': (30, 'ZHBB'),
    'scene': (33, 'Z'), 'music': (37, 'ZS'), 'msg': (45, 'S', b'\0'), 'back': (48, 'Z'),
    'shop': (50, 'h'), 'buy': (61, 'B'), 'tutorial': (99, 'B'),
    # tutorial entries (GameScreen)
    'action': (200, 'H'), 'rect': (201, 'HHHH'), 'norect': (202, ''), 'tip': (203, 'S', b'\xff\xff'),
}
CMP = {'==': 0, '!=': 1, '<': 2, '<=': 3, '>': 4, '>=': 5}
JOIN = {'and': 6, 'or': 7}


def operand(tok):
    try:
        return struct.pack('>hi', 0, int(tok))
    except ValueError:
        return struct.pack('>h', 1) + utf(tok)


def condition(toks):
    """`A op B [and|or C op D]` -> CompareCondition bytes (left, short op, right)."""
    simple = lambda t: operand(t[0]) + struct.pack('>h', CMP[t[1]]) + operand(t[2])
    if len(toks) == 3:
        return simple(toks)
    return (struct.pack('>h', 2) + simple(toks[:3]) + struct.pack('>h', JOIN[toks[3]])
            + struct.pack('>h', 2) + simple(toks[4:7]))


def lines(name, seen=()):
    with open(os.path.join(SRC, name + '.txt'), encoding='utf-8') as f:
        for n, raw in enumerate(f, 1):
            line = raw.strip()
            if not line or line.startswith('#'):
                continue
            toks = shlex.split(line)
            if toks[0] == 'include':
                assert toks[1] not in seen, 'include loop %s' % toks[1]
                yield from lines(toks[1], seen + (name,))
            else:
                yield '%s:%d' % (name, n), toks


def assemble(name):
    cmds, labels = [], {}
    for where, toks in lines(name):
        if toks[0].startswith(':'):
            assert toks[0] not in labels, where + ' duplicate label'
            labels[toks[0]] = len(cmds)
        else:
            cmds.append((where, toks))
    out = [struct.pack('>h', len(cmds))]
    for where, toks in cmds:
        op = OPS.get(toks[0])
        assert op, where + ' unknown op ' + toks[0]
        args, body = toks[1:], bytearray([op[0]])
        try:
            for c in op[1]:
                if c == 'C':
                    i = args.index('else')
                    body += condition(args[:i]) + struct.pack('>h', labels[args[i + 1]])
                    args = []
                elif c == 'S':
                    body += utf(args.pop(0))
                elif c in 'BZ':
                    body += struct.pack('>b', int(args.pop(0)))
                elif c == 'H':
                    body += struct.pack('>h', int(args.pop(0)))
                elif c == 'I':
                    body += struct.pack('>i', int(args.pop(0)))
                elif c == 'T':
                    body += struct.pack('>hh', int(args.pop(0)) * 16 + 8, int(args.pop(0)) * 16 + 12)
                elif c == 'P':
                    body += struct.pack('>b', len(args) // 2)
                    while args:
                        body += struct.pack('>hh', int(args.pop(0)) * 16, int(args.pop(0)) * 16)
                elif c == 's':
                    body += struct.pack('>b', len(args)) + b''.join(utf(a) for a in args)
                    args = []
                elif c == 'h':
                    body += struct.pack('>h', len(args)) + b''.join(struct.pack('>h', int(a)) for a in args)
                    args = []
        except (IndexError, KeyError, ValueError) as e:
            raise SystemExit('%s: bad arguments %r (%s)' % (where, toks, e))
        assert not args, '%s: extra arguments %r' % (where, args)
        body += op[2] if len(op) > 2 else b''
        out.append(struct.pack('>h', len(body)) + bytes(body))
    return b''.join(out)


def main(outdir):
    names = sorted(f[:-4] for f in os.listdir(SRC) if f.endswith('.txt') and not f.startswith('_'))
    story = []
    os.makedirs(outdir, exist_ok=True)
    for name in names:
        data = assemble(name)
        if name in ('t1', 't2', 't3', 't4', 't5'):
            with open(os.path.join(outdir, name), 'wb') as f:
                f.write(data)
        else:
            story.append((name, data))
    write_archive(outdir, 'out', story)


if __name__ == '__main__':
    main(sys.argv[1] if len(sys.argv) > 1 else 'target/classes')
