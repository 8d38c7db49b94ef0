#!/usr/bin/env python3
"""Stand-in for the church's content server (which can't be had here), on localhost.

Serves every request the app makes from the church described in
church.json, everything computed from those data and the request:

  /userfiles/<g>/<a>/images/inapp.zip                         in-app images zip (first launch)
  /userfiles/<g>/<a>/data/com.example.churchapp.prebaked.sqlite  prebaked database (first launch)
  /appserve?action=getHashes&i=...                            URL of the hashes database
  /appserve?action=getObjectGroup&i=...&oid=[...]             objects, ["inbox"], bibles, calendars
  /appserve?action=getLiveFeedItems&type=...&id=...&i=...     live-feed items (a JSON array)
  /bible/<app>/download/<abbr>                                version archive (.tar.bz2)
  /bible/<app>/chapter/<abbr>/<Book>/<n>                      one chapter's HTML page
  /bible/<app>/audiourl/<abbr>/<Book><n>                      one line: the chapter's audio URL
  /push/registerDevice?...                                    push registration (recorded)
  /files/hashes/syncobjects.sqlite                            hashes database (SyncObjects)
  /files/images/<name>.png, /files/audio/<name>.wav, /files/notes/<name> (a PDF, whatever the name),
  /files/bible-audio/<abbr>/<Book>/<n>.wav, /files/pages/<name>.html

and, for tests only (the app never calls them):

  GET /_control/reset      reload church.json, clear the request log, the devices and the failures
  GET /_control/data       the current data (JSON)
  POST /_control/data      replace the current data with the JSON body (same shape as church.json)
  GET /_control/requests   JSON array of the request paths with queries (decoded) since the reset
  GET /_control/devices    JSON array of the registerDevice requests' parameters
  GET /_control/fail?TEXT  from now until the reset, requests whose path and query hold TEXT
                           (decoded) answer 503, as a server that fails

Objects that were in the data since the last reset and are gone from it are listed inactive in
the hashes database, so the app removes them. Usage: appserve.py [--port 8765]. Python 3 standard
library only.
"""

import argparse
import datetime
import json
import re
import socket
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

sys.dont_write_bytecode = True  # no __pycache__ in the work tree
import content  # noqa: E402


class State:
	def __init__(self, base):
		self.base = base
		self.lock = threading.Lock()
		self.reset()

	def reset(self):
		with self.lock:
			self.requests = []
			self.devices = []
			self.failing = []
			self.known = {}
			self._set(content.load_data())

	def set_data(self, data):
		with self.lock:
			self._set(data)

	def _set(self, data):
		self.data = data
		self.church = content.Church(data, self.base)
		for row in self.church.sync_rows(datetime.date.today()):
			if row[1] == 1:
				self.known[(row[0], row[3])] = True

	def removed(self, church, today):
		present = {(r[0], r[3]) for r in church.sync_rows(today)}
		return [key for key in self.known if key not in present]


def lenient_query(query):
	"""The query's parameters, percent-decoded ('+' kept: oid is raw JSON sent unencoded)."""
	params = {}
	for part in query.split("&"):
		if not part:
			continue
		key, _, value = part.partition("=")
		params[unquote(key)] = unquote(value)
	return params


def parse_oid(text):
	text = (text or "").strip()
	try:
		value = json.loads(text)
	except ValueError:
		value = [x.strip().strip('"\'') for x in text.strip("[]").split(",") if x.strip()]
	if not isinstance(value, list):
		value = [value]
	return value


class Handler(BaseHTTPRequestHandler):
	protocol_version = "HTTP/1.1"
	server_version = "appserve-standin/1"
	state = None  # set in main

	def log_message(self, fmt, *args):
		sys.stderr.write("appserve: %s %s\n" % (self.address_string(), fmt % args))

	# ------------------------------------------------------------------ responses

	def send_body(self, body, ctype, status=200, head=False):
		"""Sends body, answering a Range request with 206 (or 416)."""
		if isinstance(body, str):
			body = body.encode("utf-8")
		total = len(body)
		start, end = 0, total - 1
		range_header = self.headers.get("Range")
		if status == 200 and range_header:
			m = re.match(r"^\s*bytes\s*=\s*(\d*)\s*-\s*(\d*)\s*$", range_header)
			if m and (m.group(1) or m.group(2)):
				if m.group(1):
					start = int(m.group(1))
					end = min(int(m.group(2)), total - 1) if m.group(2) else total - 1
				else:
					start = max(0, total - int(m.group(2)))
				if start >= total or start > end:
					self.send_response(416)
					self.send_header("Content-Range", "bytes */%d" % total)
					self.send_header("Content-Length", "0")
					self.end_headers()
					return
				status = 206
		part = body[start:end + 1]
		self.send_response(status)
		self.send_header("Content-Type", ctype)
		self.send_header("Content-Length", str(len(part)))
		self.send_header("Accept-Ranges", "bytes")
		if status == 206:
			self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, total))
		self.end_headers()
		if not head:
			self.wfile.write(part)

	def not_found(self, head=False):
		self.send_body("not found\n", "text/plain; charset=utf-8", status=404, head=head)

	def send_json(self, value, head=False):
		self.send_body(json.dumps(value, separators=(",", ":")), "application/json; charset=utf-8", head=head)

	# ------------------------------------------------------------------ methods

	def do_GET(self):
		self.handle_get(head=False)

	def do_HEAD(self):
		self.handle_get(head=True)

	def do_POST(self):
		path = urlsplit(self.path).path
		length = int(self.headers.get("Content-Length") or 0)
		body = self.rfile.read(length)
		if path != "/_control/data":
			self.not_found()
			return
		try:
			data = json.loads(body.decode("utf-8"))
			content.Church(data, self.state.base).sync_rows(datetime.date.today())
		except Exception as e:  # a body that is not church data is refused, the data kept
			self.send_body("bad data: %s\n" % e, "text/plain; charset=utf-8", status=400)
			return
		self.state.set_data(data)
		self.send_json({"ok": True})

	def handle_get(self, head):
		state = self.state
		split = urlsplit(self.path)
		path = split.path
		if path.startswith("/_control/"):
			self.control(path, head, split.query)
			return
		with state.lock:
			state.requests.append(unquote(self.path))
			church = state.church
			failing = any(part in state.requests[-1] for part in state.failing)
		if failing:
			self.send_body("unavailable\n", "text/plain; charset=utf-8", status=503, head=head)
			return
		today = datetime.date.today()
		parts = [p for p in path.split("/") if p]

		if path == "/appserve":
			self.appserve(lenient_query(split.query), church, today, head)
		elif len(parts) == 5 and parts[0] == "userfiles" and parts[3] == "images" and parts[4] == "inapp.zip":
			self.send_body(church.inapp_zip(), "application/zip", head=head)
		elif (len(parts) == 5 and parts[0] == "userfiles" and parts[3] == "data"
			  and parts[4] == "com.example.churchapp.prebaked.sqlite"):
			self.send_body(church.prebaked_db(today), "application/x-sqlite3", head=head)
		elif len(parts) >= 4 and parts[0] == "bible":
			self.bible(parts[2:], church, head)
		elif parts[:2] == ["push", "registerDevice"]:
			params = {k: v[-1] for k, v in parse_qs(split.query, keep_blank_values=True).items()}
			with state.lock:
				state.devices.append(params)
			self.send_body("OK", "text/plain; charset=utf-8", head=head)
		elif parts[:1] == ["files"]:
			self.files(parts[1:], path, church, today, head)
		else:
			self.not_found(head)

	# ------------------------------------------------------------------ /appserve

	def appserve(self, params, church, today, head):
		action = params.get("action", "")
		if action == "getHashes":
			self.send_body("%s/files/hashes/syncobjects.sqlite" % church.base, "text/plain; charset=utf-8", head=head)
		elif action == "getObjectGroup":
			self.send_json(church.object_group(parse_oid(params.get("oid")), today), head=head)
		elif action == "getLiveFeedItems":
			self.send_json(church.live_feed(params.get("type", ""), params.get("id", "")), head=head)
		else:
			self.send_body("unknown action\n", "text/plain; charset=utf-8", status=400, head=head)

	# ------------------------------------------------------------------ /bible/<app>/...

	def bible(self, parts, church, head):
		kind, args = parts[0], parts[1:]
		body = None
		if kind == "download" and len(args) == 1:
			body = church.bible_archive(args[0])
			ctype = "application/x-bzip2"
		elif kind == "chapter" and len(args) == 3 and args[2].isdigit():
			body = church.chapter_html(args[0], args[1], int(args[2]))
			ctype = "text/html; charset=utf-8"
		elif kind == "audiourl" and len(args) == 2:
			body = church.audio_url(args[0], args[1])
			ctype = "text/plain; charset=utf-8"
		if body is None:
			self.not_found(head)
		else:
			self.send_body(body, ctype, head=head)

	# ------------------------------------------------------------------ /files/...

	def files(self, parts, path, church, today, head):
		body, ctype = None, None
		if parts == ["hashes", "syncobjects.sqlite"]:
			with self.state.lock:
				removed = self.state.removed(church, today)
			body, ctype = church.hashes_db(today, removed), "application/x-sqlite3"
		elif len(parts) == 2 and parts[0] == "images" and parts[1].endswith(".png"):
			body, ctype = church.image(parts[1]), "image/png"
		elif len(parts) == 2 and parts[0] == "audio" and parts[1].endswith(".wav"):
			body, ctype = church.sermon_audio(path), "audio/wav"
		elif len(parts) == 2 and parts[0] == "notes":
			body, ctype = church.sermon_notes(path), "application/pdf" if parts[1].endswith(".pdf") else "application/octet-stream"
		elif len(parts) == 2 and parts[0] == "pages" and parts[1].endswith(".html"):
			body, ctype = church.page(parts[1][:-len(".html")]), "text/html; charset=utf-8"
		elif len(parts) == 4 and parts[0] == "bible-audio" and re.match(r"^\d+\.wav$", parts[3]):
			body, ctype = church.bible_audio(parts[1], parts[2], int(parts[3][:-4])), "audio/wav"
		if body is None:
			self.not_found(head)
		else:
			self.send_body(body, ctype, head=head)

	# ------------------------------------------------------------------ /_control/...

	def control(self, path, head, query):
		state = self.state
		if path == "/_control/reset":
			state.reset()
			self.send_json({"ok": True}, head=head)
		elif path == "/_control/data":
			with state.lock:
				data = state.data
			self.send_json(data, head=head)
		elif path == "/_control/requests":
			with state.lock:
				requests = list(state.requests)
			self.send_json(requests, head=head)
		elif path == "/_control/devices":
			with state.lock:
				devices = list(state.devices)
			self.send_json(devices, head=head)
		elif path == "/_control/fail":
			with state.lock:
				state.failing.append(unquote(query))
			self.send_json({"ok": True}, head=head)
		else:
			self.not_found(head)


class V6Server(ThreadingHTTPServer):
	address_family = socket.AF_INET6


def main():
	parser = argparse.ArgumentParser(description="Stand-in for the church's content server.")
	parser.add_argument("--port", type=int, default=8765)
	args = parser.parse_args()

	Handler.state = State("http://localhost:%d" % args.port)
	servers = [ThreadingHTTPServer(("127.0.0.1", args.port), Handler)]
	try:  # localhost may resolve to ::1 first
		servers.append(V6Server(("::1", args.port), Handler))
	except OSError:
		pass
	for server in servers:
		server.daemon_threads = True
	for server in servers[1:]:
		threading.Thread(target=server.serve_forever, daemon=True).start()
	sys.stderr.write("appserve: serving on http://localhost:%d\n" % args.port)
	sys.stderr.flush()
	try:
		servers[0].serve_forever()
	except KeyboardInterrupt:
		pass


if __name__ == "__main__":
	main()
