"""Binary payloads of the stand-in for the church's content server (which can't be had here).

Everything is generated when asked for, from a few numbers: placeholder PNGs (one solid shape
on a plain background), short WAV tones for audio, a one-page PDF for sermon notes and small
HTML pages. Python 3 standard library only.
"""

import array
import html
import io
import math
import struct
import sys
import wave
import zlib

BACKGROUND = (0x33, 0x33, 0x33)


def _rgb(hex_color):
	hex_color = hex_color.lstrip("#")
	return tuple(int(hex_color[i:i + 2], 16) for i in (0, 2, 4))


def _span(shape, y, width, height):
	"""The [x0, x1) run of row y that the shape covers, or None."""
	cx, cy = width / 2.0, height / 2.0
	r = min(width, height) * 0.38
	yc = y + 0.5
	if shape == "square":
		if abs(yc - cy) > r:
			return None
		half = r
	elif shape == "triangle":
		top, bottom = cy - r, cy + r
		if yc < top or yc > bottom:
			return None
		half = r * 1.15 * (yc - top) / (bottom - top)
	elif shape == "diamond":
		half = r - abs(yc - cy)
		if half < 0:
			return None
	else:  # circle
		d = r * r - (yc - cy) ** 2
		if d < 0:
			return None
		half = math.sqrt(d)
	x0 = max(0, int(round(cx - half)))
	x1 = min(width, int(round(cx + half)))
	return (x0, x1) if x1 > x0 else None


def png(shape, color, width=320, height=180):
	"""An RGB PNG: one solid shape (circle, square, triangle or diamond) in color on BACKGROUND."""
	fg = bytes(_rgb(color))
	bg = bytes(BACKGROUND)
	raw = bytearray()
	for y in range(height):
		raw.append(0)  # filter: none
		span = _span(shape, y, width, height)
		if span is None:
			raw += bg * width
		else:
			x0, x1 = span
			raw += bg * x0 + fg * (x1 - x0) + bg * (width - x1)

	def chunk(kind, data):
		body = kind + data
		return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)

	header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
			+ chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def wav(seconds, frequency, rate=8000):
	"""A mono 16-bit WAV: a soft sine tone with short fades at both ends."""
	count = max(1, int(seconds * rate))
	fade = min(count // 2, rate // 20)
	samples = array.array("h")
	for i in range(count):
		level = 1.0
		if i < fade:
			level = i / fade
		elif i >= count - fade:
			level = (count - 1 - i) / fade
		samples.append(int(6000 * level * math.sin(2 * math.pi * frequency * i / rate)))
	if sys.byteorder == "big":
		samples.byteswap()
	out = io.BytesIO()
	w = wave.open(out, "wb")
	w.setnchannels(1)
	w.setsampwidth(2)
	w.setframerate(rate)
	w.writeframes(samples.tobytes())
	w.close()
	return out.getvalue()


def _pdf_text(s):
	s = s.encode("latin-1", "replace").decode("latin-1")
	return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")


def _wrap(text, width):
	lines = []
	for paragraph in text.split("\n"):
		line = ""
		for word in paragraph.split():
			if line and len(line) + 1 + len(word) > width:
				lines.append(line)
				line = word
			else:
				line = (line + " " + word).strip()
		lines.append(line)
	return lines


def pdf(title, lines):
	"""A one-page PDF (Letter size, Helvetica) with a title and wrapped lines of text."""
	ops = ["BT", "/F1 20 Tf", "72 720 Td", "(%s) Tj" % _pdf_text(title), "/F1 12 Tf", "0 -32 Td"]
	for line in lines:
		for part in _wrap(line, 80):
			ops.append("(%s) Tj" % _pdf_text(part))
			ops.append("0 -16 Td")
	ops.append("ET")
	stream = "\n".join(ops).encode("latin-1")
	objects = [
		b"<< /Type /Catalog /Pages 2 0 R >>",
		b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
		b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
		b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
		b"<< /Length " + str(len(stream)).encode() + b" >>\nstream\n" + stream + b"\nendstream",
	]
	out = bytearray(b"%PDF-1.4\n")
	offsets = []
	for number, body in enumerate(objects, 1):
		offsets.append(len(out))
		out += b"%d 0 obj\n" % number + body + b"\nendobj\n"
	xref = len(out)
	out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
	for offset in offsets:
		out += b"%010d 00000 n \n" % offset
	out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
	return bytes(out)


def html_page(title, body_html):
	"""A complete HTML page, dark like the app, around body_html (already HTML)."""
	return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
			"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
			"<title>%s</title>"
			"<style>body{background:#272727;color:#eeeeee;font-family:sans-serif;margin:16px;line-height:1.5}"
			"h1{font-size:1.4em}sup{color:#aaaaaa;margin-right:2px}</style>"
			"</head><body>\n<h1>%s</h1>\n%s\n</body></html>\n") % (html.escape(title), html.escape(title), body_html)
