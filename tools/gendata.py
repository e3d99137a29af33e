"""Generates the game's data resources (placeholder content) into a directory (the jar root).

Usage: python3 tools/gendata.py OUTDIR      (the build runs it with target/classes)
Formats: the readers named in each section; all numbers are big-endian as DataInputStream reads them.
"""
import os
import struct
import sys
import zlib

sys.dont_write_bytecode = True   # keep tools/ free of __pycache__
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from pack import utf as S, write_archive  # noqa: E402


def P(fmt, *v):
    return struct.pack('>' + fmt, *v)


# ---- images: "/N.png" (Bootstrap.loadImage) -------------------------------------------------------------

def png(w, h, rects=(), bg=(0, 0, 0, 0)):
    """RGBA PNG of size w x h: background bg, then filled rects (x, y, w, h, rgba) clipped to the image."""
    rows = [bytearray(bytes(bg) * w) for _ in range(h)]
    for x, y, rw, rh, c in rects:
        rw = min(rw, w - x)
        for r in rows[y:y + rh]:
            r[x * 4:(x + rw) * 4] = bytes(c) * rw
    raw = b''.join(b'\0' + bytes(r) for r in rows)

    def chunk(t, d):
        return P('I', len(d)) + t + d + P('I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', P('IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rgb(c, a=255):
    return (c >> 16 & 255, c >> 8 & 255, c & 255, a)


def fill(w, h, c):
    return png(w, h, bg=rgb(c))


def glyphs(cw, h, n, c):
    """n glyph cells cw wide side by side (digits): each a fill with a 1px gap, so counts stay visible."""
    return png(cw * n, h, [(i * cw, 0, cw - 1, h, rgb(c)) for i in range(n)])


def sheet(cw, ch, cells, cols=8):
    """Sprite sheet: cell i gets a body of colour cells[i][0] and a dark mark on side cells[i][1]
    (0 up, 1 down, 2 left, 3 right, None = no mark)."""
    rows = (len(cells) + cols - 1) // cols
    rects = []
    for i, (c, side) in enumerate(cells):
        x, y = i % cols * cw, i // cols * ch
        rects.append((x + 2, y + 2, cw - 4, ch - 4, rgb(c)))
        if side is not None:
            mx, my = [(cw // 2 - 3, 2), (cw // 2 - 3, ch - 8), (2, ch // 2 - 3), (cw - 8, ch // 2 - 3)][side]
            rects.append((x + mx, y + my, 6, 6, rgb(0x101010)))
    return png(cw * cols, ch * rows, rects)


# ---- animations: "/anim.idx" + data files (ResourceLoader / GameMap.read, FORMATS "sprites") ----------------

def anim(cw, ch, ax, ay, actions):
    """actions: list of frame lists; frame = (cell, duration, hitBox or None, attackBox or None)."""
    b = P('hhhhb', cw, ch, ax, ay, len(actions))
    for frames in actions:
        b += P('b', len(frames))
        for cell, dur, hit, atk in frames:
            b += P('hbb', cell, dur, (1 if hit else 0) | (2 if atk else 0))
            for box in (hit, atk):
                if box:
                    b += P('4h', *box)
    return b


# Character layout shared by all roles: action 0 unused (a Movement whose first action is 0 counts as empty),
# 1-4 idle, 5-8 walk, 9-12 attack, 13-16 hurt (up, down, left, right), 17 death.
IDLE, WALK, ATTACK, HURT, DEATH = 1, 5, 9, 13, 17
HIT = (-8, -26, 8, 0)
REACH = [(-8, -42, 8, -18), (-8, -8, 8, 16), (-26, -22, -2, -4), (2, -22, 26, -4)]


def char_anim():
    cells, acts = [], []

    def act(frames, shade, side):
        out = []
        for dur, hit, atk in frames:
            out.append((len(cells), dur, hit, atk))
            cells.append((shade, side))
        acts.append(out)
    act([(4, HIT, None)], 0, None)
    for group, shade in ((IDLE, 0), (WALK, 1), (ATTACK, 2), (HURT, 3)):
        for d in range(4):
            frames = {IDLE: [(6, HIT, None)], WALK: [(3, HIT, None)] * 2, HURT: [(4, HIT, None)],
                      ATTACK: [(2, HIT, None), (1, HIT, REACH[d]), (3, HIT, None)]}[group]   # reach on 1 tick = 1 hit
            act(frames, shade, d)
    act([(3, None, None)] * 3, 4, None)
    return anim(24, 32, 12, 30, acts), cells


CHAR, CHAR_CELLS = char_anim()


def char_sheet(base):
    """The character cells coloured from base: idle base, walk lighter, attack reddened, hurt pale, death grey."""
    r, g, b = base >> 16, base >> 8 & 255, base & 255
    shades = [base, (min(255, r + 40) << 16) | (min(255, g + 40) << 8) | min(255, b + 40),
              (255 << 16) | (g // 2 << 8) | b // 2, 0xE0E0E0, 0x606060]
    return sheet(24, 32, [(shades[s], side) for s, side in CHAR_CELLS])


BOX = anim(16, 16, 8, 16, [[(2 * a, 4, None, None), (2 * a + 1, 4, None, None)] for a in range(8)])
TREE = anim(16, 32, 8, 32, [[(0, 10, None, None)]])
FX_BOX = (-40, -60, 40, 20)
FX = anim(64, 64, 32, 48, [[(0, 4, None, None)], [(i, 1 if i == 3 else 2, None, FX_BOX if i == 3 else None) for i in range(1, 5)]])

# animation id -> (data file, image id); every id a caller loads must be listed (ids run 0..75)
ANIMS = {1: ('char.ani', 61), 2: ('char.ani', 62), 3: ('char.ani', 63), 4: ('char.ani', 64),
         5: ('char.ani', 65), 6: ('tree.ani', 66), 9: ('box.ani', 69), 11: ('box.ani', 70),
         12: ('fx.ani', 67), 13: ('fx.ani', 68), 15: ('box.ani', 71), 25: ('box.ani', 72)}
PLAYER_ANIM, NPC_ANIM, MONSTER_ANIM, BOSS_ANIM, CHEST_ANIM, TREE_ANIM, SKILL14_ANIM, SKILL15_ANIM = 1, 2, 3, 4, 5, 6, 12, 13


def box_sheet(c):
    return sheet(16, 16, [((c if i % 2 == 0 else c ^ 0x303030), None) for i in range(16)], 4)


IMAGES = {
    15: fill(8, 8, 0x8888CC), 16: fill(7, 7, 0xFFFF00), 18: glyphs(5, 7, 14, 0xFFFFFF), 20: fill(16, 16, 0x202040),
    21: glyphs(25, 13, 14, 0xC0A060), 22: glyphs(8, 11, 10, 0xFF4040), 23: fill(8, 8, 0xFF0000),
    26: fill(8, 8, 0x00FF00), 32: glyphs(25, 13, 10, 0xFFFFFF), 34: fill(8, 8, 0xFFC000),
    47: glyphs(24, 24, 8, 0x40A0FF), 49: fill(32, 27, 0x305030), 50: fill(32, 33, 0x406040),
    51: fill(32, 41, 0x507050), 52: fill(16, 16, 0xE0C040),
    # item icons: 8 per row, 16x16, cell = id (id 125 -> cell 28); (0,64) is the gold icon GameScreen draws
    30: sheet(16, 16, [([0xC0C0FF, 0x80FF80, 0xFF8080, 0xFFFF80][i // 8 % 4], None) for i in range(40)]),
    # map tiles (16x16): ground 0 grass, 1 wall, 2 path, 3 water; overlay 0 flowers
    40: png(64, 16, [(0, 0, 16, 16, rgb(0x3C8C3C)), (16, 0, 16, 16, rgb(0x707070)), (20, 4, 8, 8, rgb(0x505050)),
                     (32, 0, 16, 16, rgb(0xC0A070)), (48, 0, 16, 16, rgb(0x3060C0))]),
    41: png(16, 16, [(5, 5, 3, 3, rgb(0xFF60A0)), (10, 9, 3, 3, rgb(0xFFFF60))]),
    60: box_sheet(0x808080), 61: char_sheet(0x3070E0), 62: char_sheet(0x30B050), 63: char_sheet(0xC04040),
    64: char_sheet(0x9030B0), 65: char_sheet(0x906030), 66: png(16, 32, [(2, 0, 12, 20, rgb(0x206020)), (6, 20, 4, 12, rgb(0x604020))]),
    67: sheet(64, 64, [(0xFFE060, None)] + [(0xFFE060 ^ i * 0x101010, None) for i in range(1, 5)], 5),
    68: sheet(64, 64, [(0xFF60FF, None)] + [(0xFF60FF ^ i * 0x101010, None) for i in range(1, 5)], 5),
    69: box_sheet(0xFFFFFF), 70: box_sheet(0x00C0C0), 71: box_sheet(0xC0C000), 72: box_sheet(0x4040C0),
}


# ---- roles: "/role.idx" + "/role0.pkg", entries "roleN.dat" (Role.loadMap; role1.dat: Player2.loadData) -------

def mov(anim_id, first, dist=0):
    """Movement (Movement.read), kind 0, one step: the 4 directions use actions first..first+3 (DEATH: all `first`)
    and move dist px per tick."""
    acts = [first + (d if first != DEATH else 0) for d in range(4)]
    return P('bhb', 0, anim_id, 1) + P('4h', *acts) + P('4b', *[dist] * 4)


NONE = P('b', -1)


def trigger(conds, actions):
    """EventScript.load: conds/actions are lists of (op, payload bytes)."""
    return (P('B', len(conds)) + b''.join(P('B', op) + d for op, d in conds)
            + P('B', len(actions)) + b''.join(P('B', op) + d for op, d in actions))


def role(name, anim_id, row, hostile=False, solid=False, gold=0, trackable=False, ignore=False, always=False,
         immune=False, drops=(), triggers=(), tags=(), walk=2, hurt=True, death=True):
    b = P('h', 0) + S(name)
    b += mov(anim_id, WALK, walk) + mov(anim_id, IDLE)
    b += mov(anim_id, HURT) if hurt else NONE
    b += mov(anim_id, DEATH) if death else NONE       # state 5
    b += mov(anim_id, DEATH) if death else NONE       # state 7
    b += P('4h', 0, 0, 0, 0) + P('h?h?hb', row, solid, 0, ignore, gold, 0)
    b += P('7?', always, immune, trackable, False, hostile, False, False)
    b += NONE                                          # state 3
    b += P('h', len(drops)) + b''.join(P('3h', i, 0, c) for i, c in drops)
    b += P('h', len(triggers)) + b''.join(triggers)
    return b + P('h', len(tags)) + b''.join(P('2h', t, v) for t, v in tags)


def fighter_triggers(anim_id, reach, sight):
    attack = mov(anim_id, ATTACK) + P('b?hB', 0, False, 0, 0)
    return [trigger([(0, P('hh', 0, reach))], [(6, attack), (8, P('i', 800))]),   # attack when close, then pause
            trigger([(0, P('hh', 0, sight))], [(18, b'')]),                      # chase when in sight
            trigger([(5, b'')], [(19, b'')])]                                    # else wander


def skill_role(name, anim_id):
    fx = P('bhb', 0, anim_id, 1) + P('4h', 1, 1, 1, 1) + P('4b', 0, 0, 0, 0)
    b = P('h', 0) + S(name) + fx + fx + NONE + NONE + NONE
    b += P('4h', 0, 0, 0, 0) + P('h?h?hb', 3, False, 0, True, 0, 0) + P('7?', True, True, False, False, False, False, False)
    b += NONE + P('h', 0)
    b += P('h', 1) + trigger([(5, b'')], [(8, P('i', 1200)), (20, b'')])        # show the effect, then end the skill
    return b + P('h', 2) + P('2h', 3, anim_id) + P('2h', 4, 150)


def player_file():
    """Player2.loadData: H -, H n, n x (H stat, H value); UB sets; per set UB n + n Movements (index = state);
    Z extra (+Movement); B, B, B, UB nameCount + names."""
    stats = [(0, 300), (1, 5), (2, 25), (3, 100), (5, 5), (6, 90), (7, 5)]
    b = P('hh', 0, len(stats)) + b''.join(P('2h', *s) for s in stats)
    a = PLAYER_ANIM
    states = [mov(a, ATTACK), mov(a, WALK, 4), mov(a, IDLE), mov(a, IDLE), mov(a, HURT), mov(a, HURT), mov(a, HURT)]
    return b + P('BB', 1, len(states)) + b''.join(states) + P('?bbbB', False, 0, 0, 0, 0)


ROLES = {
    1: player_file(),
    2: role('老者', NPC_ANIM, 0, solid=True, walk=0),
    3: role('山妖', MONSTER_ANIM, 1, hostile=True, gold=15, drops=[(14, 40), (23, 30)],
            triggers=fighter_triggers(MONSTER_ANIM, 22, 72)),
    4: role('妖王', BOSS_ANIM, 2, hostile=True, gold=200, trackable=True, drops=[(24, 100)],
            triggers=fighter_triggers(BOSS_ANIM, 24, 96)),
    5: role('宝箱', CHEST_ANIM, 0, solid=True, walk=0, hurt=False, death=False, tags=[(1, 1)]),
    14: skill_role('必杀技', SKILL14_ANIM),
    15: skill_role('终结技', SKILL15_ANIM),
}

# Game.loadMaps: /npcdata.dat = H rows, H 10, rows x 10 ints (Actor.loadStats: hp, hp/lv, attack, attack/lv,
# defense, defense/lv, exp, exp/lv, bonus from level, bonus hp/lv); row = Role frameIndex, last row = fallback
STATS = [(100, 0, 0, 0, 0, 0, 0, 0, 99, 0),          # 0 NPC, chest
         (135, 15, 14, 3, 2, 1, 20, 5, 5, 5),         # 1 monster
         (300, 60, 28, 5, 6, 2, 200, 20, 3, 10),      # 2 boss
         (1, 0, 0, 0, 0, 0, 0, 0, 99, 0)]             # 3 skills, fallback


# ---- items: /items.dat (Game.loadItems + Item.read; effect data per FORMATS "items+scripts") ----------------

def rec(t, *ints):
    return P('hh', 2 + 4 * len(ints), t) + b''.join(P('i', v) for v in ints)


def data(*recs):
    return P('h', len(recs)) + b''.join(recs)


def levels(t, base, inc, n=9):
    """Type-15 per-level block (last record): level L gives stat t = base + (L-1)*inc."""
    body = P('b', n)
    for lv in range(n):
        e = P('bhbb', 0, 0, 0, 1) + rec(t, base + lv * inc)
        body += P('h', len(e)) + e
    return P('hh', 2 + len(body), 15) + body


WEAPONS = ['木剑', '铁剑', '青钢剑', '寒月刀', '烈焰刀', '玄铁枪', '四象神斧']
ARMOURS = ['布衣', '皮甲', '锁子甲', '青铜甲', '玄武甲', '麒麟甲', '四象神甲']
ITEMS = []  # (id, kind, name, description, price, requiredLevel, data)
for i, n in enumerate(WEAPONS):
    ITEMS.append((i, 1, n, '武器，可强化', 100 + 150 * i, [1, 1, 3, 5, 8, 10, 1][i], data(levels(6, 5 + 8 * i, 3))))
for i, n in enumerate(ARMOURS):
    ITEMS.append((7 + i, 2, n, '防具，可强化', 80 + 120 * i, [1, 1, 3, 5, 8, 10, 1][i], data(levels(7, 3 + 5 * i, 2))))
ITEMS += [
    (14, 0, '金创药', '补充生命100', 50, 0, data(rec(0, 100))),
    (15, 0, '大还丹', '补满生命', 200, 0, data(rec(1))),
    (16, 0, '清心散', '补充真气100', 50, 0, data(rec(2, 100))),
    (17, 0, '天仙玉露', '补满真气', 200, 0, data(rec(3))),
    (18, 3, '天机石', '生命上限增加100', 5000, 0, data(rec(4, 100))),
    (19, 3, '幻化石', '真气上限增加100', 5000, 0, data(rec(5, 100))),
    (20, 3, '力量灵石', '攻击力增加10', 300, 0, data(rec(6, 10))),
    (21, 3, '守护灵石', '防御增加5', 300, 0, data(rec(7, 5))),
    (22, 0, '神水', '补满神力', 500, 0, data()),
] + [(23 + k, 7, n, '强化装备用的石头', 100 * (k + 1), 0, data(rec(6, k + 1), rec(7, k + 1)))
     for k, n in enumerate(['青石', '赤石', '黄石', '紫石', '强化神石'])] + [
    (125, 8, '补气石', '补充灵力', 300, 0, data(rec(3), rec(23, 100))),
]


def items_file():
    b = P('h', len(ITEMS))
    for i, kind, name, desc, price, lvl, d in ITEMS:
        cell = 28 if i == 125 else i
        b += P('hh', kind, i) + S(name) + S(desc) + P('BHB', 0, price, lvl) + P('h', len(d)) + d
        b += P('?h4h', True, 30, cell % 8 * 16, cell // 8 * 16, 16, 16)
    return b


# ---- maps: "/map.idx" + "/map0.pkg", entries "1", "2" (TileMap.loadMap) ---------------------------------------

W, H = 24, 20


def rect(x0, y0, x1, y1):
    return {(x, y) for x in range(x0, x1 + 1) for y in range(y0, y1 + 1)}


def tile_map(name, walls, water, path, trees, flowers, start):
    border = {(x, y) for x in range(W) for y in range(H) if x in (0, W - 1) or y in (0, H - 1)}
    b = S(name) + P('bBBh', 0, W, H, 40)
    for x in range(W):
        for y in range(H):
            t = 1 if (x, y) in border | walls else 3 if (x, y) in water else 2 if (x, y) in path else 0
            b += P('3B', t, 0, 0)
    b += P('h', 41)
    for x in range(W):
        for y in range(H):
            b += P('3B', 0, 0, 0) if (x, y) in flowers else P('3B', 255, 255, 0)
    b += P('h', len(trees)) + b''.join(P('hhBBb', TREE_ANIM, 0, x, y, 0) for x, y in trees)
    flags = [(x, y, 3) for x, y in sorted(border | walls | water | set(trees))] + [(start[0], start[1], 4)]
    return b + P('h', len(flags)) + b''.join(P('3B', *f) for f in flags) + P('b', 0)


MAPS = {
    '1': tile_map('青石村', rect(12, 2, 15, 4), rect(15, 13, 17, 15), rect(1, 10, 22, 10) | rect(10, 7, 10, 9),
                  [(3, 15), (6, 16), (19, 4), (20, 16)], rect(7, 3, 8, 4) | {(4, 12), (18, 8)}, (5, 10)),
    '2': tile_map('落霞山', rect(6, 12, 7, 13) | rect(14, 3, 14, 5), rect(9, 17, 11, 18), rect(1, 10, 6, 10),
                  [(5, 3), (17, 12), (21, 17), (10, 2)], rect(18, 5, 19, 6), (3, 10)),
}

# GameScreen minimap: B cellW, B cellH, H n, n x (H mapId, H x, H y, S name), H links, links x (H from, H to, B type)
MINIMAP = (P('bbh', 16, 10, 2) + P('3h', 1, 63, 100) + S('青石村') + P('3h', 2, 113, 100) + S('落霞山')
           + P('h', 1) + P('hhb', 0, 1, 0))


# ---- music: "/music.idx" + "/music0.pkg" (MusicPlayer; a minimal one-track MIDI file each) -------------------

def midi(notes, program=0):
    ev = P('BBB', 0, 0xC0, program)
    for n in notes:
        ev += P('BBBB', 0, 0x90, n, 80) + P('BBBBB', 0x81, 0x40, 0x80, n, 0)   # note on, 192 ticks later off
    ev += P('BBBB', 0, 0xFF, 0x2F, 0)
    return b'MThd' + P('IhhH', 6, 0, 1, 96) + b'MTrk' + P('I', len(ev)) + ev


MUSIC = {'main.mid': midi([60, 64, 67, 72, 67, 64]), 'm1.mid': midi([62, 65, 69, 65], 24),
         'm2.mid': midi([57, 60, 64, 60, 55], 48)}

# ---- the rest -------------------------------------------------------------------------------------------------

# /scenelv.dat (Game.loadMaps; DialogListener.loadProgress): H count, H maxStep, count x (H mapId, H len, bytes);
# bytes = one block per progress step: H size (0 = nothing), H defaultLevel, H n, n x (S unitId, H level)
def step(default, named=()):
    body = P('hh', default, len(named)) + b''.join(S(u) + P('h', lv) for u, lv in named)
    return P('h', len(body)) + body


LEVELS = {1: step(1) + step(2), 2: step(1, [('妖王', 3)]) + step(2, [('妖王', 4)])}
SCENELV = P('hh', len(LEVELS), 1) + b''.join(P('hh', k, len(v)) + v for k, v in LEVELS.items())

# /m.mission (Game.loadMissions): H n, n x (S title, S description, H mapId); task id t = entry t-1
MISSIONS = [('除掉妖王', '老者说落霞山的妖王作乱，去落霞山除掉它。', 2), ('回报老者', '回青石村告诉老者妖王已除。', 1)]

# /sms.fs (SmsShopScreen.loadEntries, stored plain): H n, H sections, n x (S name, S address, S content, H total,
# H unit, Z second); entries 0-10 as FORMATS "sms" lists
SMS = ['开启全部剧情', '(未用)', '购买金币', '(未用)', '快速升级', '(未用)', '原地复活', '开启三倍经验',
       '开启妙手空空', '购买神水', '购买强化神石']

INFO = ('本游戏数据为占位内容。|', '关于：占位数据由 tools/gendata.py 生成，仅用于运行和测试。')


def main(out):
    os.makedirs(out, exist_ok=True)
    files = {
        'items.dat': items_file(),
        'npcdata.dat': P('hh', len(STATS), 10) + b''.join(P('10i', *r) for r in STATS),
        'scenelv.dat': SCENELV,
        'm.mission': P('h', len(MISSIONS)) + b''.join(S(t) + S(d) + P('h', m) for t, d, m in MISSIONS),
        'info.fs': '&'.join(INFO).encode('utf-8'),   # Game.loadGuide: prefix & about text
        'sms.fs': P('hh', len(SMS), 1) + b''.join(S(n) + S('10660000') + S('FS%d' % i) + P('hh?', 1, 2, False)
                                                  for i, n in enumerate(SMS)),
        'minimap': MINIMAP,
        'char.ani': CHAR, 'box.ani': BOX, 'tree.ani': TREE, 'fx.ani': FX,
        'anim.idx': P('h', 76) + b''.join(S(f) + P('h', img) for f, img in (ANIMS.get(i, ('box.ani', 60)) for i in range(76))),
    }
    files.update(('%d.png' % k, v) for k, v in IMAGES.items())
    for name, b in files.items():
        with open(os.path.join(out, name), 'wb') as f:
            f.write(b)
    write_archive(out, 'role', [('role%d.dat' % k, v) for k, v in ROLES.items()])
    write_archive(out, 'map', MAPS)
    write_archive(out, 'music', MUSIC)


if __name__ == '__main__':
    main(sys.argv[1] if len(sys.argv) > 1 else 'target/classes')
