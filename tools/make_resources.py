#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources: texts, colours, flags, teams,
formations, the menu, the match's sprite animations, blank one-colour placeholder images and a
silent tune.
Strings are a 2-byte big-endian length, then Latin-1 bytes (DataReader.readString)."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def string(s):
    b = s.encode("latin-1")
    return struct.pack(">H", len(b)) + b


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(name, w, h, rgb):
    row = b"\0" + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * w
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    write(name + ".png", b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


TEXTS = {
    0: "Do you want sound?", 1: "Yes", 2: "No", 3: "Friendly", 9: "About", 10: "Quit",
    12: "Please wait...", 14: "Help", 19: "off", 20: "Sound: effects", 21: "Sound: on", 22: "Sound:",
    27: "Back", 29: "Tournament",
    51: "4-4-2", 52: "4-3-3", 53: "3-5-2", 54: "5-3-2", 55: "4-5-1", 56: "3-4-3", 57: "4-2-4",
    58: "5-4-1", 59: "4-1-3-2", 60: "4-2-3-1",
    61: "Balanced", 62: "Attacking", 63: "Defensive",
    73: "You won the tournament! Well played.",
    77: "W", 78: "D", 79: "L", 80: "F", 81: "A", 82: "Pts",
    84: "Group", 86: "Your team", 87: "Opponent", 88: "vs", 90: "Results", 93: "Select",
    95: "Round of 16", 96: "Quarter finals", 97: "Semi finals", 98: "Finals",
    99: "Match for third place", 100: "Formation", 108: "GOAL!", 109: "Final", 191: "Champions!",
    200: "Football<VER>\\NA football game for MIDP 2.0 phones.",
    201: "Friendly: pick your team, then the opponent, then the formation and tactic, and play.\\N"
         "Tournament: 32 teams in 8 groups of 4. The best two of each group go on to the round of 16, "
         "then the quarter finals, semi finals and the final.\\N"
         "In a match, move with the arrow keys or 2, 4, 6 and 8. Fire or 5 passes or shoots; without "
         "the ball it tackles. Control goes to the player nearest the ball. At a throw-in, corner or "
         "goal kick, left and right choose who gets the ball and fire plays it. In a penalty shoot-out, "
         "left and right aim at a corner and fire shoots.\\N"
         "The left soft key pauses the match.",
    202: "Do you really want to quit?",
    203: "Version <VER>",
    209: "A tournament is running. Start a new one?",
    228: "Game paused. Continue the match?",
}

TEAMS = [("BRA", "Brazil", 90), ("ARG", "Argentina", 88), ("GER", "Germany", 88), ("FRA", "France", 87),
         ("ESP", "Spain", 86), ("ITA", "Italy", 85), ("ENG", "England", 84), ("NED", "Netherlands", 83),
         ("POR", "Portugal", 82), ("BEL", "Belgium", 80), ("URU", "Uruguay", 78), ("CRO", "Croatia", 77),
         ("MEX", "Mexico", 74), ("USA", "USA", 72), ("DEN", "Denmark", 73), ("SUI", "Switzerland", 72),
         ("SWE", "Sweden", 71), ("COL", "Colombia", 73), ("JPN", "Japan", 68), ("KOR", "Korea", 67),
         ("POL", "Poland", 69), ("SRB", "Serbia", 68), ("NGA", "Nigeria", 66), ("SEN", "Senegal", 67),
         ("CMR", "Cameroon", 64), ("GHA", "Ghana", 63), ("AUS", "Australia", 62), ("CHI", "Chile", 66),
         ("PAR", "Paraguay", 62), ("MAR", "Morocco", 65), ("TUN", "Tunisia", 58), ("KSA", "Saudi Arabia", 55)]

# Rows of each formation from the back: defenders, midfielders (one or two lines), forwards
FORMATIONS = [[4, 4, 2], [4, 3, 3], [3, 5, 2], [5, 3, 2], [4, 5, 1], [3, 4, 3], [4, 2, 4], [5, 4, 1],
              [4, 1, 3, 2], [4, 2, 3, 1]]


def main():
    os.makedirs(OUT, exist_ok=True)
    data = bytes([len(TEXTS)])
    for index, text in sorted(TEXTS.items()):
        offset = len(data) + 3
        data += bytes([offset & 255, index, offset >> 8 & 255]) + string(text)
    write("T_EN", data)

    colours = [0, 0, 0xE0E0E0, 0x000000, 0x202020, 0xFFFFFF, 0xC8D8E8, 0x404040, 0xFF0000, 0, 0,
               0xB8C8D8, 0x606060, 0x303030, 0x000000, 0x0000FF, 0xFFFF00, 0x0000FF, 0xFFFFFF,
               0xFF0000, 0x000000, 0, 0, 0, 0xD6D6D6]
    write("C", b"".join(struct.pack(">I", c) for c in colours))

    # One frame per team: a plain base colour and no parts
    flags = bytes([len(TEAMS)])
    for i in range(len(TEAMS)):
        hue = [(i * 97 + 40) % 256, (i * 53 + 90) % 256, (i * 181 + 20) % 256]
        flags += bytes([0] + hue) + b"\0"
    write("F", flags)

    write("T", bytes([len(TEAMS)]) + b"".join(string(c) + bytes([r]) for c, _, r in TEAMS))
    write("TM_EN", bytes([len(TEAMS)]) + b"".join(string(n) for _, n, _ in TEAMS))

    pm = b""
    for rows in FORMATIONS:
        pm += bytes([50, 4, 0])
        for line, count in enumerate(rows):
            x = 14 + line * 32 // (len(rows) - 1)
            role = 1 if line == 0 else 3 if line == len(rows) - 1 else 2
            for k in range(count):
                pm += bytes([100 * (2 * k + 1) // (2 * count), x, role])
    write("PM", pm)
    write("MENU", b"\0")

    png("L1", 120, 40, 0x2060C0)
    png("M", 240, 320, 0x8FC98F)
    png("T", 240, 320, 0x3C8C3C)
    png("L", 176, 40, 0x1E5A1E)
    png("LEFX", 40, 10, 0x1E5A1E)
    png("MBAR", 16, 16, 0x1E5A1E)
    png("MSEL", 16, 16, 0xFFDF4C)

    # A tune of two silent bars: a tempo event, a long rest, the end of the track
    track = b"\0\xff\x51\x03\x07\xa1\x20" + b"\x83\x60\xff\x2f\0"
    write("S0.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


# Match sprites, read by Sprite: image names, distinct poses (parts of layer, image, x, y, w, h),
# then each animation's frames as pose numbers. A pose is one plain rectangle of image 0 (the kit
# or keeper colour) standing or lying in a 64 x 56 frame with the feet at y 48, and the ball
# (image 1, layer 1) where it is held. Animations run through eight facings (Player's rows).
CX = 36
FACING = [(0, -1), (1, -1), (-1, -1), (0, 1), (1, 1), (-1, 1), (1, 0), (-1, 0)]


def stand(lift=0, ball=None):
    parts = [(0, 0, CX - 6, 24 - lift, 12, 24)]
    return tuple(parts + [(1, 1, ball[0], ball[1], 5, 5)] if ball else parts)


def lie(h, ball=None):
    parts = [(0, 0, CX - 10, 48 - h, 20, h)]
    return tuple(parts + [(1, 1, ball[0], ball[1], 5, 5)] if ball else parts)


def at_feet(row):
    return CX - 2 + FACING[row][0] * 7, 44 + FACING[row][1] * 2


def rows(n, f):
    return [f(r, s) for r in range(8) for s in range(n)]


def sprite_file(name, anims):
    poses = []
    for _, frames in anims:
        for f in frames:
            if f not in poses:
                poses.append(f)
    data = bytes([1]) + string("SPO") + bytes([len(poses)])
    for pose in poses:
        data += bytes([len(pose)]) + b"".join(struct.pack(">BBbbBB", *part) for part in pose)
    data += bytes([len(anims)])
    for n, frames in anims:
        data += string(n) + bytes([len(frames)]) + bytes(poses.index(f) for f in frames)
    write(name, data)


def match_resources():
    walk = [stand()] * 8 + rows(8, lambda r, s: stand())
    sprite_file("SPP", [
        ("P_WALK", walk),
        ("P_RUN", rows(8, lambda r, s: stand(s % 2))),
        ("P_THORAX", rows(3, lambda r, s: stand([0, 1, 0][s], (CX - 2 + FACING[r][0] * 4, 27)))),
        ("P_WSLIZG", rows(2, lambda r, s: lie(8 - 2 * s))),
        ("P_AUT", rows(3, lambda r, s: stand(0, (CX - 2, 12)))),
        ("P_KICK", rows(3, lambda r, s: stand())),
        ("P_NAWP", rows(1, lambda r, s: stand(0, at_feet(r)))),
        ("P_NIEJA", rows(3, lambda r, s: stand())),
        ("P_SAD1", rows(1, lambda r, s: stand(-4))),
        ("P_SAD2", rows(1, lambda r, s: stand(-6))),
        ("P_RAD1", rows(4, lambda r, s: stand())),
        ("P_RAD2", rows(3, lambda r, s: stand([0, 4, 2][s]))),
        ("P_DRYB", rows(6, lambda r, s: stand(0, at_feet((r + s) % 8)))),
        ("P_GLOW", rows(4, lambda r, s: stand([2, 6, 4, 0][s]))),
        ("P_UPADEK", rows(7, lambda r, s: lie([10, 6, 6, 6, 8, 14, 18][s]) if s < 6 else stand(-6))),
    ])
    hands = (CX - 2, 32)
    keepers = [("G_WALK", [stand(0, hands)] * 72)]
    for side in "LR":
        keepers += [
            ("G%s_RAD" % side, [stand(s * 3, hands) for s in range(3)]),
            ("G%s_SAD" % side, [stand(-5, hands)]),
            ("G%s_WYKOP" % side, [stand(0, hands if s < 2 else None) for s in range(4)]),
            ("G%s_WYRZUT" % side, [stand(0, hands if s < 2 else None) for s in range(3)]),
            ("G%s_JUMP" % side, [stand([2, 8, 8, 2][s], hands) for s in range(4)]),
            ("G%s_JUMPD" % side, [((0, 0, CX - 22, 40 - min(s, 3) * 2, 24, 8), (1, 1) + hands + (5, 5))
                                  for s in range(7)]),
            ("G%s_JUMPF" % side, [lie([14, 8, 6][s], hands) for s in range(3)]),
            ("G%s_JUMPU" % side, [((0, 0, CX - 2, 34 - min(s, 3) * 3, 24, 8), (1, 1) + hands + (5, 5))
                                  for s in range(7)]),
        ]
    sprite_file("SPK", keepers)
    png("SPA", 24, 24, 0xD83030)   # kit of player 1's team
    png("SPB", 24, 24, 0x3050E0)   # kit of player 2's team
    png("SPG", 24, 24, 0xE8E020)   # keepers
    png("SPO", 5, 5, 0xFFFFFF)     # the ball held in the hands
    png("MKA", 8, 32, 0xFFFFFF)    # arrow to an off-screen pass target: four 8 x 8 cells
    png("MKB", 12, 4, 0xFFDF4C)    # the controlled player
    png("MKC", 12, 4, 0x40E0FF)    # the pass target
    png("MSH", 16, 5, 0x1F5F1F)    # a player's shadow
    png("MTU", 48, 20, 0x404040)   # the players' tunnel


main()
match_resources()
