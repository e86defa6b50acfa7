#!/usr/bin/env python3
"""Writes the game's data files into this directory: the record files /0 ... /9 and the two
loading images. Plain placeholder content: solid-colour images, two fonts drawn from a 3 x 5 pixel
pattern, one English string block, one set of moves shared by all five fighters, one short quiet
MIDI note per sound. Standard library only; the output is the same on every run.

Record files: int N, then N ints (big-endian) of cumulative record ends, then the records back to
back. A record id is file << 16 | entry (DrawUtil.loadIntTables, ensureStream, openRecordStream).
Run: python3 make_data.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def u8(v):
    return struct.pack('>B', v & 0xff)


def s8(v):
    return struct.pack('>b', v)


def be16(v):
    return struct.pack('>h', v)


def be32(v):
    return struct.pack('>i', v)


def le16(v):
    return struct.pack('<H', v)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


# ---------------------------------------------------------------------------------------------
# PNG: 8-bit indexed, PLTE, tRNS making index 0 transparent, one IDAT holding a zlib stream with
# a single stored block (78 9C 01 ...), as DrawUtil.parseData, flipImage and shiftPalette expect.

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(width, height, pixels, palette):
    """pixels: list of rows, each a list of palette indices; palette: list of (r, g, b)."""
    raw = b''.join(b'\x00' + bytes(row) for row in pixels)
    assert len(raw) <= 65535, 'one stored block only'
    idat = b'\x78\x9c\x01' + struct.pack('<HH', len(raw), len(raw) ^ 0xffff) + raw \
        + struct.pack('>I', zlib.adler32(raw) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in palette))
            + chunk(b'tRNS', b'\x00')
            + chunk(b'IDAT', idat)
            + chunk(b'IEND', b''))


def solid_png(width, height, palette):
    return png(width, height, [[1] * width for _ in range(height)], palette)


KEY = (255, 0, 255)  # palette entry 0, transparent; no variant colour equals it


def shades(base, n):
    """n plain variants of one colour, each a little darker than the last."""
    out = []
    for i in range(n):
        f = 1.0 - 0.1 * i
        out.append(tuple(int(c * f) for c in base))
    return out


def palette_blob(variants):
    """DrawUtil.shiftPalette: [count of variants][colours per variant] variants x colours x RGB,
    then the PLTE entry count, the end of the swapped range (here colour 1 of 2)."""
    out = bytes([len(variants), 1])
    for c in variants:
        out += bytes(c)
    return out + bytes([2])


# ---------------------------------------------------------------------------------------------
# Fonts: DrawUtil(InputStream, byte[]) via loadArchive(record, paletteRecord). One strip of
# glyphs for the characters 32..126, drawn from a 3x5 pixel pattern of my own, scaled.

GLYPHS = {
    'A': '010101111101101', 'B': '110101110101110', 'C': '011100100100011', 'D': '110101101101110',
    'E': '111100110100111', 'F': '111100110100100', 'G': '011100101101011', 'H': '101101111101101',
    'I': '111010010010111', 'J': '001001001101010', 'K': '101101110101101', 'L': '100100100100111',
    'M': '101111111101101', 'N': '110101101101101', 'O': '010101101101010', 'P': '110101110100100',
    'Q': '010101101110011', 'R': '110101110101101', 'S': '011100010001110', 'T': '111010010010010',
    'U': '101101101101111', 'V': '101101101101010', 'W': '101101111111101', 'X': '101101010101101',
    'Y': '101101010010010', 'Z': '111001010100111',
    '0': '111101101101111', '1': '010110010010111', '2': '110001010100111', '3': '110001010001110',
    '4': '101101111001001', '5': '111100110001110', '6': '011100111101111', '7': '111001010010010',
    '8': '111101111101111', '9': '111101111001110',
    ' ': '000000000000000', '.': '000000000000010', ',': '000000000010100', ':': '000010000010000',
    ';': '000010000010100', '!': '010010010000010', '?': '110001010000010', '-': '000000111000000',
    '+': '000010111010000', '/': '001001010100100', '%': '101001010100101', '(': '010100100100010',
    ')': '010001001001010', "'": '010010000000000', '"': '101101000000000', '=': '000111000111000',
    '*': '000101010101000', '<': '001010100010001', '>': '100010001010100', '_': '000000000000111',
    '#': '101111101111101', '&': '010101010101011', '[': '110100100100110', ']': '011001001001011',
}
BOX = '111101101101111'
FIRST_CHAR, CHAR_COUNT = 32, 95


def glyph_bits(ch):
    if ch in GLYPHS:
        return GLYPHS[ch]
    if ch.upper() in GLYPHS:
        return GLYPHS[ch.upper()]
    return BOX


def font_record(scale, variants):
    """Header: 3 bytes, 100, height, y shift, gap; one segment {height, count}; per glyph
    {width, y offset} (u16 LE count); one range {start char u16 LE, count}; u16 BE length, PNG."""
    gw, gh = 3 * scale + 1, 7 * scale
    width = gw * CHAR_COUNT
    rows = [[0] * width for _ in range(gh)]
    for i in range(CHAR_COUNT):
        bits = glyph_bits(chr(FIRST_CHAR + i))
        for r in range(5):
            for c in range(3):
                if bits[r * 3 + c] == '1':
                    for dy in range(scale):
                        for dx in range(scale):
                            rows[(1 + r) * scale + dy][i * gw + c * scale + dx] = 1
    image = png(width, gh, rows, [KEY, variants[0]])
    out = b'\x00\x00\x00' + bytes([100, gh, 0, 0])
    out += bytes([1, gh, CHAR_COUNT])
    out += le16(CHAR_COUNT) + b''.join(bytes([gw, 0]) for _ in range(CHAR_COUNT))
    out += le16(1) + le16(FIRST_CHAR) + bytes([CHAR_COUNT])
    out += struct.pack('>H', len(image)) + image
    return out


FONT_COLOURS = [(255, 255, 255), (255, 220, 0), (160, 160, 160), (0, 200, 255)]

# ---------------------------------------------------------------------------------------------
# Images: the directory (record 4) and one record per image in file 2.
# readRecordPair: byte 14, int n, n palette bytes; int size, PNG.
# Record 4 (loadSheetIndex()): byte count; count x {short 2*first frame rect, int record id, UTF
# name}; short byte length, then shorts {x, y, w, h} per frame of every sheet.

IMAGE_COUNT = 32        # sheets 0..31: the code draws sheets up to 30
FRAMES_PER_SHEET = 64   # every frame the code draws is far below 64
VARIANTS = 8            # palette frames; loadAnimations asks for up to 5
DEFAULT_SIZE = (16, 16)
# sheet -> (w, h) where not 16 x 16: sheets 2..6 are the stage board's icons (slotImageIds, drawn
# 9 + 4 pixels apart); keyBytes also names sheet 2 as every fighter's part sheet.
# Sheet 10 holds the small menu parts (scroll bar, arrows, gauge fills), 8 x 8.
SHEET_SIZES = {2: (9, 9), 3: (9, 9), 4: (9, 9), 5: (9, 9), 6: (9, 9), 10: (8, 8)}
# (sheet, frame) -> (w, h) of single frames of another size, from the sheet's top left corner:
# sheet 1 frame 7 is the HUD's health meter, 67 pixels at full health (GameHud.getBarMax).
FRAME_SIZES = {(1, 7): (67, 16)}


def sheet_size(sheet):
    w, h = SHEET_SIZES.get(sheet, DEFAULT_SIZE)
    for (s, f), (fw, fh) in FRAME_SIZES.items():
        if s == sheet:
            w, h = max(w, fw), max(h, fh)
    return w, h
SHEET_COLOURS = [
    (200, 60, 60), (60, 160, 60), (60, 90, 200), (200, 170, 40), (150, 70, 170), (40, 170, 170),
    (200, 110, 40), (120, 120, 120),
]


def image_record(sheet):
    w, h = sheet_size(sheet)
    variants = shades(SHEET_COLOURS[sheet % len(SHEET_COLOURS)], VARIANTS)
    blob = palette_blob(variants)
    image = solid_png(w, h, [KEY, variants[0]])
    return b'\x0e' + be32(len(blob)) + blob + be32(len(image)) + image


def image_directory():
    out = s8(IMAGE_COUNT)
    rects = []
    for sheet in range(IMAGE_COUNT):
        w, h = SHEET_SIZES.get(sheet, DEFAULT_SIZE)
        out += be16(2 * len(rects) * 4) + be32((2 << 16) | sheet) + utf('img%d' % sheet)
        for f in range(FRAMES_PER_SHEET):
            rects.append((0, 0) + FRAME_SIZES.get((sheet, f), (w, h)))
    body = b''.join(be16(v) for r in rects for v in r)
    assert len(body) <= 32767
    return out + be16(len(body)) + body


# ---------------------------------------------------------------------------------------------
# Sounds (file 1, entries 0..15; SoundManager.loadSound, DrawUtil.loadPlayer): short L, byte
# MIME index (1 = audio/midi), int duration in ms, bool external (false), L - 6 raw bytes.
# MIDI, not WAV: MicroEmulator's WAV player throws IllegalArgumentException where the machine has
# no audio line, while its MIDI player still realizes and prefetches.

def midi_note(note, ticks=48):
    """Format 0, 96 ticks a quarter, one quiet note of half a quarter (250 ms at 120 bpm)."""
    track = bytes([0x00, 0x90, note, 0x20, ticks, 0x80, note, 0x00, 0x00, 0xFF, 0x2F, 0x00])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def sound_record(index):
    raw = midi_note(60 + index)
    return be16(len(raw) + 6) + s8(1) + be32(250) + b'\x00' + raw


# ---------------------------------------------------------------------------------------------
# Strings (record 12, loadStrings(int)): one block: 375 cumulative character ends as u16 LE,
# then the text as UTF-16BE. An id with no label of its own reads "Text <id>".

# Text ids the code uses only as placeholders (the key argument of replaceText and
# replaceTextInt, drawGauge's value key, drawSummary's two keys): each gets a marker of its own,
# {id}, which no other marker contains, and the templates below carry those markers.
KEY_IDS = [37, 38, 63, 69, 82, 83, 84, 85, 88, 89, 90, 91, 103, 114, 116, 129, 130, 131, 132,
           134, 137, 139, 200, 201, 202, 214, 366] + list(range(304, 326))
KEYS = dict((k, '{%d}' % k) for k in KEY_IDS)
TEXTS = {
    # values put into the intro text (keys 37, 38)
    0: 'Player', 1: 'Opponent',
    # menus: the first list (slot 1), records (slot 14), help (slots 9, 13), the lobby (slot 10:
    # 11 a new session, 12 goes on with it, 14 leaves it for the main menu);
    # 3, 4, 5 and 297 name the play menu's links to the stage, training, bet and battle modes,
    # and the records list shows one page for each under the same names. 6 opens the lessons
    # page (slot 9): 7, 8 and 303 are its three lessons (optionIndex 0, 1, 2), 9 its link to the
    # about page, which holds the moves; 9 also opens the fighter's moves from the in-fight menu.
    # 26 saves (command 26: saveGame, then OPTIONS_SAVED).
    2: 'Play', 3: 'Stage', 4: 'Training', 5: 'Bet', 6: 'Lessons', 7: 'Lesson 1', 8: 'Lesson 2',
    9: 'Move list', 10: 'Records', 11: 'New game', 12: 'Continue', 13: 'Sound', 14: 'Main menu',
    15: 'Exit', 16: 'Options', 17: 'Sound off', 18: 'Sound on', 19: 'Vibration on',
    20: 'Vibration off', 21: 'Settings', 22: 'Move list', 23: 'Profile', 24: 'Summary',
    25: 'Extras', 26: 'Save',
    # the settings page (modeLayouts row 9: slot 31's text panel shows the row's entry 0)
    32: 'Left, right: walk. Fire, 3: attack; down or up first: other moves. Fire x3: combo. Soft keys: menu.',
    # the five modes
    27: 'Stage', 28: 'Training', 29: 'Three variants', 30: 'Bet', 31: 'Battle',
    # message panels (createWithStyle: their text ids), by the state that shows them
    35: 'Welcome, {37}. Your opponent: {38}.', 51: 'Controls',
    52: 'Summary', 53: 'Extras',
    54: 'Moves: fire, 3. Down or up, then fire or 3: other moves. Fire, fire, fire: combo.',
    # the records' stage, training and bet pages (slots 23 to 25): where each mode's points go
    55: "Stage: each round adds to your fighter's points; clearing the stage adds a bonus.",
    56: "Training: each fight, won or lost, adds to your fighter's points.",
    57: "Bet: the stake you end with is added to your fighter's points.",
    58: 'Map', 59: 'Items', 60: 'Info',
    61: 'First time? See Help.', 62: 'Move list',
    127: 'Level {129}. Wins: {130}. Bonus: {132}.', 128: 'Level {129}. Wins: {130}. {131}',
    # the info page (slot 69), after a level-up and after the stat-point panel
    136: "Stat points left unspent wait for the fighter's next pick.",
    331: 'Battle over.', 341: 'Fight with the keys. Win rounds to go on.',
    33: 'Resume', 34: 'Intro', 39: 'Stage', 40: 'Profile', 43: 'Quit to menu', 46: 'Level up!',
    47: 'OK', 48: 'Cancel', 49: 'OK', 64: 'Continue', 65: 'Resume {63}', 66: 'OK',
    68: 'Level {69}', 70: 'Enter name', 73: 'Level {69}', 74: 'to share',
    75: 'Points: {82}',
    # stat screen: gauge labels, value templates, the two bottom rows (fire on either keeps the
    # spent points and goes on; back restores them)
    76: 'Power', 77: '{83}', 78: 'Speed', 79: '{84}', 80: 'Guard', 81: '{85}',
    86: 'Keep points', 87: 'Done',
    # the failure and complete pages (slots 52, 53): the fight's points, the fighter's points and
    # stat points, and their two sums, as the success page names them; 364 closes the complete
    # page. The sums go without spaces: the panel leaves 18 characters for a row's label and value
    92: '{88} + {89}', 93: '{114} + {90}', 95: '{91}/{116}',
    96: 'Fight', 97: 'Points', 99: 'Total', 364: 'OK',
    # the success page (slot 50): the fight's points (base + round bonus), the picked fighter's
    # points and its stat points to spend; 100 goes on (a pop: the next round); over the level
    # bar its caption, and the levels at its two ends (only a number fits beside the bar)
    117: 'Fight', 113: '{88} + {89}', 98: 'Points', 94: '{114}', 118: 'Stat points', 115: '{90}',
    100: 'Next', 143: 'Level', 144: '{69}', 145: '{69}',
    # short fight pop-ups (GameHud.startAnimation)
    108: 'Combo!', 109: 'Rage!', 110: 'Guard!', 111: 'Round won', 112: 'Round won',
    294: 'Ready', 295: 'Fight!', 296: 'Next step!',
    102: 'Round {103}', 104: 'Menu', 107: 'Exit',
    119: 'Exit the game?', 120: 'Play', 121: 'Extras',
    # the lessons: their step texts (DrawUtil.lessonSteps, {214} the first key of the step,
    # whose keys the two cells under the text show, 270 beside a key pressed three times), the result pages
    # (rows 90, 91: slot 31 shows the row's title) and the prompts after them (88, 89), whose
    # commands go on to the next lesson (100) or back to the lesson menu (101)
    266: 'Press {214}, then the other key.', 267: 'Press {214} three times.',
    268: 'Hit three times with {214}.', 269: '3 hits: {214}, then next key.', 270: 'x3',
    271: '3 hits: Fire, then Fire.', 272: '3 hits: Fire, Fire, Fire.', 273: '3x {214}, next key as it hits.',
    274: 'Rage (*), then 3 hits: {214}.',
    363: 'Lesson 1 complete!', 361: 'Lesson 2 complete!',
    105: 'Next lesson?', 106: 'Next lesson?',
    # the first-run sound prompt (slot 63) and its answers
    122: 'Sound on?', 123: 'Yes', 124: 'No',
    125: 'Round {69}', 138: 'Locked: grade {139}', 140: 'Quit fight?', 141: 'Reset progress',
    142: 'Reset all progress?', 146: 'Locked',
    197: '{214}: {200}', 198: '{214}: {200}, {201}', 199: '{214}: {200}, {201}, {202}',
    297: 'Battle', 303: 'Lesson 3',
    # the records' battle page (slot 76): its two headings, side by side (dragState 0, or 1)
    298: 'Player', 299: 'Opponent', 300: 'Player', 301: 'Opponent',
    # the rows that close a window: slots 35, 36, 48, 78, 80 (36), 39 (45), 64 (126)
    36: 'OK', 45: 'Back', 126: 'OK',
    # the five fighters' names, which the picks show under their slots
    215: 'Fighter 1', 216: 'Fighter 2', 217: 'Fighter 3', 218: 'Fighter 4', 219: 'Fighter 5',
    326: 'Keys: {200}', 327: 'Keys: {200} {201}', 328: 'Keys: {200} {201} {202}',
    # windows: 349 START_SCREEN's and ADVANCE_CONFIRM's (slot 37, its row 358 goes on), 356
    # OPTIONS_SAVED's (slot 48), 357 EXTRA_LOCKED's (slot 80); 119 the exit prompt's (slot 6: 107
    # stops the game, 33 closes it, as 33 resumes the fight from the in-fight menu); 142 the
    # reset confirm's (slot 72), 367 the quit confirm's (slot 84: 123 quits to the title)
    330: 'Result', 344: 'Final round', 346: 'You win', 347: 'You lose', 348: 'Leave?',
    349: 'Go on?', 350: 'Unlocked!', 351: 'OK', 352: 'New record', 353: 'Bet won',
    354: 'Bet lost', 355: 'Stage clear', 356: 'Game saved.', 357: 'Extras are locked.', 358: 'OK',
    365: 'Stage {366}', 367: 'Quit?',
    # the menu over the fight (slot 44): row 33 resumes, row 9 (command 9) opens the move details
    # page, row 101 leaves the fight; 9 also links the lesson menu's and slot 13's info pages, and
    # 33 and 101 name the same ways on and out elsewhere (exit prompt, result panels, lesson prompts)
    101: 'Leave',
    # the move details page (state 45, slot 17): drawSummary fills each move's name (its
    # scoreTable text, 329 the 1 key's pose) and keys (326..328 with the key names textIdFor
    # gives); indices 2 and 3 show the first key of moves 0 and 1 pressed twice
    50: ' '.join('{%d} ({%d}).' % pair for pair in
                 ((304, 305), (306, 307), (308, 309), (310, 311), (312, 313), (314, 315), (316, 317),
                  (318, 319), (324, 325), (320, 321), (322, 323))),
    203: '0', 204: '1', 205: 'Up', 206: '3', 207: 'Left', 208: 'Fire', 209: 'Right', 210: '7',
    211: 'Down', 212: '9', 213: '*',
    220: 'Feint', 221: 'Jab', 222: 'High feint', 223: 'Combo', 224: 'High jab', 225: 'Low strike',
    226: 'High strike', 227: 'High feint', 228: 'Low feint', 229: 'Back feint', 329: 'Pose',
    # the language list: its title, and the name of the one language shipped (block 0)
    372: 'Language', 373: 'English', 374: 'Language',
}
TEXTS.update(KEYS)


def text_for(i):
    return TEXTS.get(i, 'Text %d' % i)


def strings_record():
    ends, text, pos = b'', b'', 0
    for i in range(375):
        s = text_for(i)
        pos += len(s)
        ends += le16(pos)
        text += s.encode('utf-16-be')
    assert pos <= 65535
    return ends + text


# ---------------------------------------------------------------------------------------------
# Ratings (record 13, loadRatings): 25 signed bytes (levels, ratingHalf, xPositions, ratingMid,
# levelCodes; five per fighter kind), then 15 x {u32 BE, s8, s8} for channelTable.

def ratings_record():
    out = b''
    for table in ([1, 2, 3, 4, 5], [50] * 5, [40] * 5, [50] * 5, [50] * 5):
        out += b''.join(s8(v) for v in table)
    for t in range(15):
        out += struct.pack('>I', (t + 1) * 100) + s8(0) + s8(0)
    assert len(out) == 115
    return out


# ---------------------------------------------------------------------------------------------
# Action rules (record 14): count byte, then for each of 5 fighter kinds count rows of 7 move
# codes (a combo, -1 ends it). Moves (record 15): 5 kinds x 10 moves x 13 bytes:
# [0] hit kind, [1] hit chance %, [2] step distance, [3] power, [4] reaction, [5..7] key
# sequence (stored -1..6, read through the remap), [8] [9] follow-ups, [10..12] combo moves.

COMBOS = [[1], [2], [3], [4], [5], [6], [1, 2, 3], [4, 5, 6]]
ATTACK_MOVES = (1, 2, 3, 4, 5, 6)
# The player's moves: the stored key sequence of each move (4 fire, 5 the 3 key, 3 down, 2 up; the
# arrows alone walk; the move details page shows every move's keys, so the four moves without a
# hit take the two-arrow sequences), and the combo moves fire leads on to (byte 10): fire, fire,
# fire makes moves 1, 2, 3; the 3 key leads move 1 on to move 4 (byte 11). Lesson 2's step 6 asks for
# fire then 3 (moves 1, 4), its step 7 for 3 then fire (moves 2, 3).
MOVE_KEYS = {0: [2, 3], 1: [4], 2: [5], 3: [3, 4], 4: [2, 4], 5: [3, 5], 6: [2, 5], 7: [2, 2], 8: [3, 3],
             9: [3, 2]}
FIRE_COMBO = {1: 2, 2: 3}
THREE_COMBO = {1: 4}


def action_rules_record():
    out = u8(len(COMBOS))
    for kind in range(5):
        for combo in COMBOS:
            row = combo + [-1] * (7 - len(combo))
            out += b''.join(s8(v) for v in row)
    return out


def moves_record():
    out = b''
    for kind in range(5):
        for move in range(10):
            attack = move in ATTACK_MOVES
            row = [0, 80 if attack else 0, 0, 10 if attack else 0, 0]
            keys = MOVE_KEYS.get(move, [])
            row += keys + [-1] * (3 - len(keys))
            row += [-1, -1, FIRE_COMBO.get(move, -1), THREE_COMBO.get(move, -1), -1]
            out += b''.join(s8(v) for v in row)
    assert len(out) == 5 * 130
    return out


# ---------------------------------------------------------------------------------------------
# Computer opponent (record 16, loadCodes, pickBranch): u8 branch count, u16 BE branch ends,
# then the tree. A branch is a list of choices ended by -1; a choice is a target byte and rule
# entries ended by -1; a rule entry is its rule number and byteTable[rule] weights, the one used
# picked by the fighter's state for that rule. Targets: 1, 2 walk, 3 a step aside, 4 guard,
# 10 + n the combo of action rule row n, 0 nothing.

def ai_record():
    always = lambda w: [5, w, w]  # rule 5 (own side active or not): the same weight either way
    reacting = lambda w: [2, 0, w]  # rule 2 (the other side attacks or not): only when it does
    branch = []
    for target, rule in ((1, always(3)), (2, always(1)), (3, always(4)), (4, reacting(6)),
                         (10, always(3)), (0, always(2))):
        branch += [target] + rule + [-1]
    branch += [-1]
    data = bytes(v & 0xff for v in branch)
    return u8(1) + struct.pack('>H', len(data)) + data


# ---------------------------------------------------------------------------------------------
# Fighters (records 17..21 = iconIds, loadFrames): u8 width, u8 height, s8, s8, s8 count,
# s8 blocks; count block numbers (readAttack n -> block of value n); blocks x u16 LE length;
# the blocks. A block is an animation: u16 LE duration (ms), u8 frames, u8 event records,
# (frames + 1) x {first row, frame event byte (bit 0 = the hit lands)}, rows x {tile, x, y}.

def animation(duration, frame_events):
    n = len(frame_events)
    out = le16(duration) + bytes([n, 0])
    for f in range(n + 1):
        out += bytes([f, frame_events[f] if f < n else 0])
    for f in range(n):
        out += bytes([0, 0, 0])
    return out


def fighter_record():
    idle = animation(600, [0, 0])
    attack = animation(400, [0, 1, 0])
    down = animation(600, [0, 0])
    blocks = [idle, attack, down]
    # Animation slots: 6 the attack (action type 6, with the frame where the hit lands), 3 and 12
    # the poses matchesValue tells apart (a fighter in them is down), every other slot standing; in
    # the round-end state a finished fall (12) goes on to the end pose (19), so they differ.
    values = [1 if n == 6 else 2 if n in (3, 12) else 0 for n in range(25)]
    out = bytes([40, 60]) + s8(0) + s8(0) + s8(len(values)) + s8(len(blocks))
    out += bytes(values) + b''.join(le16(len(b)) for b in blocks) + b''.join(blocks)
    assert sum(len(b) for b in blocks) <= 6099
    return out


# ---------------------------------------------------------------------------------------------

def record_file(records):
    out, end = be32(len(records)), 0
    for r in records:
        end += len(r)
        out += be32(end)
    return out + b''.join(records)


def build():
    file0 = [
        palette_blob(FONT_COLOURS),        # 0: palette of font 1 (loadArchive(1, 0))
        font_record(2, FONT_COLOURS),      # 1: font 1
        palette_blob(FONT_COLOURS),        # 2: palette of font 0 (loadArchive(3, 2))
        font_record(2, FONT_COLOURS),      # 3: font 0
        image_directory(),                 # 4
        b'', b'', b'', b'', b'', b'', b'',  # 5..11: not read
        strings_record(),                  # 12
        ratings_record(),                  # 13
        action_rules_record(),             # 14
        moves_record(),                    # 15
        ai_record(),                       # 16
    ] + [fighter_record() for _ in range(5)]  # 17..21: iconIds
    files = {
        0: file0,
        1: [sound_record(i) for i in range(16)],
        2: [image_record(s) for s in range(IMAGE_COUNT)],
    }
    for f in range(10):
        with open(os.path.join(HERE, str(f)), 'wb') as fh:
            fh.write(record_file(files.get(f, [])))
    with open(os.path.join(HERE, 'loading.png'), 'wb') as fh:
        fh.write(solid_png(140, 16, [KEY, (200, 200, 200)]))  # above the 140-pixel bar
    with open(os.path.join(HERE, 'softb_back.png'), 'wb') as fh:
        fh.write(solid_png(16, 12, [KEY, (120, 120, 120)]))  # bottom right: the back soft key


if __name__ == '__main__':
    build()
