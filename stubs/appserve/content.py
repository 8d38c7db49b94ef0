"""What the stand-in for the church's content server (which can't be had here) answers, computed
from the church's data (church.json) and the request.

Church wraps one version of the data and builds: the prebaked database and the in-app images zip
of the first launch, the sync objects of getObjectGroup (content, inbox, bibles, calendars), the
live-feed items, the hashes database, the Bible version archives and chapter pages. The hashes
are those the app computes locally from the values it stores (SFAppData.getStringToHash,
SFPostModel.calculateHashValue, holyHash, hashCalendar, saveInboxHash ...), so an unchanged
object is not fetched again. Python 3 standard library only.
"""

import calendar
import datetime
import hashlib
import html
import io
import json
import os
import re
import sqlite3
import tarfile
import tempfile
import zipfile
from urllib.parse import quote

import media

HERE = os.path.dirname(os.path.abspath(__file__))
DATA_FILE = os.path.join(HERE, "church.json")
SCHEMA_FILE = os.path.join(HERE, "..", "..", "src", "main", "sql", "com.selriro.churchapp.sql")


def enc(value):
	"""URL-encoded the way the app's URLDecoder.decode undoes it (a space is %20, '+' is %2B)."""
	return quote(str(value), safe="")


def md5(text):
	return hashlib.md5(text.encode("utf-8")).hexdigest()


def jtrim(text):
	"""Java's String.trim(): strips characters up to ' ' from both ends."""
	text = str(text)
	start, end = 0, len(text)
	while start < end and text[start] <= " ":
		start += 1
	while end > start and text[end - 1] <= " ":
		end -= 1
	return text[start:end]


def strip_tags(text):
	return html.unescape(re.sub(r"<[^>]*>", " ", text)).split()


def load_data():
	with open(DATA_FILE, encoding="utf-8") as f:
		return json.load(f)


class Church:
	def __init__(self, data, base):
		self.d = data
		self.base = base.rstrip("/")
		self._texts = {}

	# ------------------------------------------------------------------ helpers

	def url(self, path):
		"""A data path served here (/files/...) made absolute; absolute URLs and "" are kept."""
		path = path or ""
		if path.startswith("/"):
			return self.base + path
		return path

	def sections(self):
		return sorted(self.d.get("sections", []), key=lambda s: s["position"])

	def section_by_tag(self, tag):
		for s in self.sections():
			if s["tag"] == tag:
				return s
		return None

	def posts(self):
		return self.d.get("posts", [])

	def series(self):
		return self.d.get("series", [])

	def sermons(self):
		return self.d.get("sermons", [])

	def calendars(self):
		return self.d.get("calendars", [])

	def single(self, key):
		"""contact, location, donate, stream: one object or None."""
		return self.d.get(key) or None

	def bible(self):
		return self.d.get("bible") or None

	def versions(self):
		bible = self.bible()
		return bible["versions"] if bible else []

	def version(self, abbreviation):
		for v in self.versions():
			if v["abbreviation"] == abbreviation:
				return v
		return None

	@staticmethod
	def included(values):
		return ",".join(str(v) for v in values)

	def series_title(self, sermon):
		for s in self.series():
			if sermon["series"] and s["id"] == sermon["series"][0]:
				return s["title"]
		return ""

	# ------------------------------------------------------------------ hashes

	def theme_hash(self):
		return md5(jtrim(self.d["app"]["navcolor"]))

	def sections_hash(self):
		# SFAppData.getStringToHash("section"): every section by position_index
		text = ""
		for s in self.sections():
			text += "%d%s%d%d%d%s%d%s" % (s["position"], s["title"], s["layout"], s["parent"], s["id"],
										 s["tag"], s["titles"], self.url(s.get("image", "")))
		return md5(text)

	def post_hash(self, p):
		# SFPostModel.calculateHashValue: title + content.trim() + postdate + thumbnailorigin + includedIn
		return md5(p["title"] + jtrim(p["content"]) + str(p["date"]) + self.url(p.get("thumbnail", ""))
				   + self.included(p["includedIn"]))

	def playlist_hash(self, s):
		# getStringToHash(id, "playlist"): title, preacher, thumbnailorigin, includedIn, each trimmed
		return md5(jtrim(s["title"]) + jtrim(s["preacher"]) + jtrim(self.url(s.get("image", "")))
				   + jtrim(self.included(s["includedIn"])))

	def sermon_hash(self, m):
		# getStringToHash(id, "sermon"): title, description, sermondate, seriestitle, preacher,
		# audiourl, notesurl, videourl, isdownloadable, each trimmed
		return md5(jtrim(m["title"]) + jtrim(m["description"]) + str(m["date"]) + jtrim(self.series_title(m))
				   + jtrim(m["preacher"]) + jtrim(self.url(m.get("audio", ""))) + jtrim(self.url(m.get("notes", "")))
				   + jtrim(self.url(m.get("video", ""))) + ("1" if m.get("downloadable") else "0"))

	def donate_hash(self, o):
		# getLinkStringToHash(primaryId): the section's content (the URL, trimmed) + primaryId
		return md5(jtrim(self.url(o["url"])) + str(o["section"]))

	def connect_hash(self, o):
		# getConnectStringToHash(primaryId): email phone facebook twitter content (trimmed) + primaryId
		return md5(jtrim(o["email"]) + jtrim(o["phone"]) + jtrim(o["facebook"]) + jtrim(o["twitter"])
				   + jtrim(o["content"]) + str(o["section"]))

	def location_hash(self, o):
		# getLocationStringToHash(includedIn): address city state zip (trimmed) + includedIn
		return md5(jtrim(o["address"]) + jtrim(o["city"]) + jtrim(o["state"]) + jtrim(o["zip"]) + str(o["section"]))

	def stream_hash(self, o):
		# getStreamStringToHash: keys streamid, includedIn, type, content, url; includedIn and type
		# are never stored, so the app appends "null" for each
		return md5(jtrim(o["streamid"]) + "null" + "null" + jtrim(o["content"]) + jtrim(self.url(o["url"])))

	def bible_hash(self):
		# holyHash: abbreviation + primaryId (as an integer) for each version by abbreviation
		bible = self.bible()
		wp_id = str(int(bible["primaryId"]))
		return md5("".join(a + wp_id for a in sorted(v["abbreviation"] for v in bible["versions"])))

	def calendar_hash(self, cal, today):
		# hashCalendar: calendarid + includedin + content, each trimmed (not parsedcontent)
		return md5(jtrim(cal["calendarid"]) + jtrim(str(cal["section"])) + jtrim(self.calendar_content(cal, today)))

	def inbox_hash(self):
		# saveInboxHash: title + payload + position + image + externalid by position, as stored (raw)
		text = ""
		for m in sorted(self.inbox_messages(), key=lambda m: int(m["postdate"])):
			text += m["title"] + m["payload"] + str(int(m["postdate"])) + m["image"] + m["externalid"]
		return md5(text)

	def sync_rows(self, today):
		"""(syncObjectId, isActive, v2HashValue, objectType) of every object the server holds."""
		rows = [(0, 1, self.theme_hash(), "theme"), (0, 1, self.sections_hash(), "sections")]
		for p in self.posts():
			rows.append((p["id"], 1, self.post_hash(p), "post"))  # newsletters too: the app stores them as 'post'
		for s in self.series():
			rows.append((s["id"], 1, self.playlist_hash(s), "playlist"))
		for m in self.sermons():
			rows.append((m["id"], 1, self.sermon_hash(m), "sermon"))
		o = self.single("donate")
		if o:
			rows.append((o["id"], 1, self.donate_hash(o), o.get("type", "donate")))
		o = self.single("contact")
		if o:
			rows.append((o["id"], 1, self.connect_hash(o), "connect"))
		o = self.single("location")
		if o:
			rows.append((o["id"], 1, self.location_hash(o), "location"))
		o = self.single("stream")
		if o:
			rows.append((o["id"], 1, self.stream_hash(o), "stream"))
		if self.bible():
			rows.append((self.bible()["id"], 1, self.bible_hash(), "bible"))
		for cal in self.calendars():
			rows.append((cal["id"], 1, self.calendar_hash(cal, today), "calendar"))
		if self.d.get("inbox"):
			# inactive: the inbox is only fetched after a push
			rows.append((self.d["inbox"]["id"], 0, self.inbox_hash(), "inbox"))
		return rows

	def hashes_db(self, today, removed=()):
		"""The SQLite file of getHashes' URL; removed (id, objectType) pairs are listed inactive."""
		rows = self.sync_rows(today) + [(i, 0, "", t) for i, t in removed]
		return _sqlite_bytes(
			"CREATE TABLE SyncObjects (syncObjectId INTEGER NOT NULL, isActive INTEGER NOT NULL, "
			"v2HashValue TEXT, objectType TEXT NOT NULL);",
			[("INSERT INTO SyncObjects (syncObjectId, isActive, v2HashValue, objectType) VALUES (?, ?, ?, ?)", rows)])

	# ------------------------------------------------------------------ getObjectGroup objects

	def theme_object(self):
		app = self.d["app"]
		return {"type": "theme", "id": 0, "active": 1, "theme": enc(app["theme"]), "navcolor": enc(app["navcolor"])}

	def sections_object(self):
		o = {"type": "section", "id": 0, "active": 1, "lastsync": int(self.d["app"]["lastsync"]),
			 "apptitle": enc(self.d["app"]["title"])}
		for n, s in enumerate(self.sections()):
			o["tag_%d" % n] = s["tag"]
			o["title_%d" % n] = enc(s["title"])
			o["priority_%d" % n] = str(s["position"])
			o["externalid_%d" % n] = str(s["id"])
			o["titlesenabled_%d" % n] = str(s["titles"])
			o["layout_%d" % n] = str(s["layout"])
			o["parentid_%d" % n] = str(s["parent"])
			o["image_%d" % n] = enc(self.url(s.get("image", "")))
		return o

	def post_object(self, p):
		return {"type": p.get("type", "post"), "id": p["id"], "active": 1, "title": enc(p["title"]),
				"content": enc(p["content"]), "date": str(p["date"]), "thumbnail": enc(self.url(p.get("thumbnail", ""))),
				"includedIn": enc(self.included(p["includedIn"])), "cats": enc(p.get("cats", "")),
				"primaryId": str(p.get("wpid", 0))}

	def playlist_object(self, s):
		return {"type": "playlist", "id": s["id"], "active": 1, "image": enc(self.url(s.get("image", ""))),
				"primaryId": enc(s["preacher"]), "secondaryId": enc(s["title"]),
				"includedIn": enc(self.included(s["includedIn"]))}

	def sermon_object(self, m):
		return {"type": "sermon", "id": m["id"], "active": 1, "title": enc(m["title"]),
				"description": enc(m["description"]), "sermondate": enc(m["date"]),
				"seriestitle": enc(self.series_title(m)), "preacher": enc(m["preacher"]),
				"audiourl": enc(self.url(m.get("audio", ""))), "notesurl": enc(self.url(m.get("notes", ""))),
				"videourl": enc(self.url(m.get("video", ""))), "isdownloadable": "1" if m.get("downloadable") else "0",
				"includedIn": enc(self.included(m["series"]))}

	def donate_object(self, o):
		return {"type": o.get("type", "donate"), "id": o["id"], "active": 1, "donateurl": enc(self.url(o["url"])),
				"primaryId": str(o["section"])}

	def connect_object(self, o):
		return {"type": "connect", "id": o["id"], "active": 1, "email": enc(o["email"]), "phone": enc(o["phone"]),
				"facebook": enc(o["facebook"]), "twitter": enc(o["twitter"]), "connectcontent": enc(o["content"]),
				"includedIn": str(o["section"]), "primaryId": str(o["section"])}

	def location_object(self, o):
		return {"type": "location", "id": o["id"], "active": 1, "address": enc(o["address"]), "city": enc(o["city"]),
				"state": enc(o["state"]), "zip": enc(o["zip"]), "includedIn": str(o["section"]),
				"primaryId": str(o["section"])}

	def stream_object(self, o):
		return {"type": "stream", "id": o["id"], "active": 1, "streamid": enc(o["streamid"]), "source": enc(o["source"]),
				"content": enc(o["content"]), "url": enc(self.url(o["url"])), "includedIn": str(o["section"]),
				"memberId": str(o.get("memberid", ""))}

	def objects_by_id(self):
		objects = {}
		for p in self.posts():
			objects[p["id"]] = self.post_object(p)
		for s in self.series():
			objects[s["id"]] = self.playlist_object(s)
		for m in self.sermons():
			objects[m["id"]] = self.sermon_object(m)
		for key, build in (("donate", self.donate_object), ("contact", self.connect_object),
						   ("location", self.location_object), ("stream", self.stream_object)):
			o = self.single(key)
			if o:
				objects[o["id"]] = build(o)
		return objects

	def object_group(self, oid, today):
		"""The answer of getObjectGroup for the decoded oid list."""
		ids = []
		for x in oid:
			if isinstance(x, int) or (isinstance(x, str) and x.strip().lstrip("-").isdigit()):
				ids.append(int(x))
		if "inbox" in oid:
			return [self.inbox_object()]
		bible = self.bible()
		if bible and bible["id"] in ids:
			return [self.bible_object()]
		calendars = [c for c in self.calendars() if c["id"] in ids]
		if calendars:
			return [self.calendar_object(c, today) for c in calendars]
		objects = self.objects_by_id()
		answer = [objects[i] for i in ids if i in objects]
		if "theme" in oid:
			answer.append(self.theme_object())
		if "sections" in oid:
			answer.append(self.sections_object())
		return answer

	# inbox

	def inbox_messages(self):
		"""The messages as the app receives and stores them (title and payload URL-encoded)."""
		inbox = self.d.get("inbox") or {"messages": []}
		return [{"externalid": str(m.get("externalid", "0")), "postdate": str(int(m["postdate"])),
				 "title": enc(m["title"]), "objecttype": m["objecttype"], "payload": enc(self.url(m.get("payload", ""))),
				 "image": enc(self.url(m.get("image", "")))} for m in inbox["messages"]]

	def inbox_object(self):
		inbox = self.d.get("inbox") or {"id": 0}
		return {"type": "inbox", "id": inbox["id"], "response": self.inbox_messages()}

	# bible

	def bible_object(self):
		bible = self.bible()
		o = {"id": int(bible["id"]), "primaryId": str(bible["primaryId"]),
			 "version": [v["abbreviation"] for v in bible["versions"]]}
		for v in bible["versions"]:
			o[v["abbreviation"]] = {
				"full_name": enc(v["full_name"]), "copyright": enc(v["copyright"]),
				"sync_version": str(v.get("sync_version", "1")), "language": v.get("language", "en"),
				"api_provider": "", "api_key": "", "path": "", "access_time": 0,
				"book_info": {b["abbr"]: {"order": b["order"], "last_chapter": b["chapters"], "name": enc(b["name"])}
							  for b in v["books"]}}
		return o

	# calendars

	@staticmethod
	def event_date(event, today):
		year, month = today.year, today.month + int(event.get("month", 0))
		while month > 12:
			month -= 12
			year += 1
		day = min(int(event["day"]), calendar.monthrange(year, month)[1])
		return datetime.date(year, month, day)

	def calendar_parsed(self, cal, today):
		items = {}
		for e in cal["events"]:
			key = self.event_date(e, today).isoformat()
			items.setdefault(key, []).append({
				"title": enc(e["title"]), "description": enc(e.get("description", "")),
				"location": enc(e.get("location", "")), "start": key, "end": key,
				"startTime": str(e.get("startTime", "0")), "endTime": str(e.get("endTime", "0"))})
		return json.dumps({"ordereditems": dict(sorted(items.items()))}, separators=(",", ":"))

	def calendar_content(self, cal, today):
		"""The calendar's feed as iCalendar text: the content the app stores and hashes."""
		lines = ["BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//appserve stand-in//%s//EN" % cal["calendarid"]]
		for n, e in enumerate(cal["events"]):
			day = self.event_date(e, today)
			start, end = int(e.get("startTime", 0)), int(e.get("endTime", 0))
			lines += ["BEGIN:VEVENT", "UID:%s-%d" % (cal["calendarid"], n)]
			if start == 0 and end == 0:
				lines.append("DTSTART;VALUE=DATE:%s" % day.strftime("%Y%m%d"))
			else:
				lines.append("DTSTART:%sT%04d00" % (day.strftime("%Y%m%d"), start))
				lines.append("DTEND:%sT%04d00" % (day.strftime("%Y%m%d"), end))
			lines += ["SUMMARY:" + e["title"], "LOCATION:" + e.get("location", ""),
					  "DESCRIPTION:" + e.get("description", ""), "END:VEVENT"]
		lines.append("END:VCALENDAR")
		return "\n".join(lines)

	def calendar_object(self, cal, today):
		return {"id": int(cal["id"]), "includedIn": str(cal["section"]), "calendarid": cal["calendarid"],
				"content": self.calendar_content(cal, today), "parsedcontent": self.calendar_parsed(cal, today)}

	# live feed

	def live_feed(self, source, stream_id):
		o = self.single("stream")
		if not o or o["streamid"] != stream_id:
			return []
		items = []
		for item in o.get("items", []):
			if item.get("embed"):
				content = '<iframe src="%s" frameborder="0" allowfullscreen></iframe>' % self.url(item["embed"])
			else:
				content = self.url(item.get("link", ""))
			items.append({"type": enc(item["type"]), "title": enc(item["title"]),
						  "description": enc(item.get("description", "")), "image": enc(self.url(item.get("image", ""))),
						  "content": enc(content)})
		return items

	# ------------------------------------------------------------------ first launch

	@staticmethod
	def saved_name(url):
		"""The name SFCustomDownload gives the file of url: md5 of the address + its extension."""
		name = url.split("?")[0].rsplit("/", 1)[-1]
		ext = name[name.rfind("."):].lower() if "." in name else ""
		return md5(url) + ext

	def prebaked_images(self):
		"""URL -> file name of every image the prebaked database names (posts, series, sections)."""
		urls = [self.url(p.get("thumbnail", "")) for p in self.posts()]
		urls += [self.url(s.get("image", "")) for s in self.series()]
		urls += [self.url(s.get("image", "")) for s in self.sections()]
		return {u: self.saved_name(u) for u in urls if u}

	def inapp_zip(self):
		out = io.BytesIO()
		with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
			for url, name in sorted(self.prebaked_images().items(), key=lambda i: i[1]):
				body = self.image_for_url(url)
				if body is not None:
					z.writestr(name, body)
		return out.getvalue()

	def image_for_url(self, url):
		if not url.startswith(self.base + "/files/images/"):
			return None
		return self.image(url[len(self.base + "/files/images/"):])

	def prebaked_db(self, today):
		"""The first launch's database: the 12 tables the app copies."""
		app = self.d["app"]
		images = self.prebaked_images()
		sections = self.sections()
		section_id = {s["id"]: n + 1 for n, s in enumerate(sections)}
		rows = {t: [] for t in ("config_lookup", "ondevice_sections", "ondevice_section_meta", "section_content",
								"section_content_meta", "post_to_section", "playlist_to_section", "sermon_to_playlist",
								"bible_versions", "bible_books", "bible_version_to_book")}
		next_id = [0]

		def content(section, parent, position, text, last_update, meta):
			next_id[0] += 1
			cid = next_id[0]
			rows["section_content"].append((cid, section_id[section], parent, position, text, last_update))
			for key, value in meta:
				rows["section_content_meta"].append((cid, key, str(value)))
			return cid

		for key in ("last_sync", "navcolor", "apptitle", "theme", "fontsize", "bibleposition", "bibletheme", "biblefont"):
			value = {"last_sync": "0", "apptitle": app["title"]}.get(key, app.get(key, ""))
			rows["config_lookup"].append((key, str(value)))

		for s in sections:
			rows["ondevice_sections"].append((section_id[s["id"]], s["tag"], s["title"], 1, s["position"],
											  int(app["lastsync"]), s["id"], s["titles"], s["layout"], s["parent"]))
			image = self.url(s.get("image", ""))
			rows["ondevice_section_meta"].append((section_id[s["id"]], "thumbnail", images.get(image, "")))
			rows["ondevice_section_meta"].append((section_id[s["id"]], "thumbnailorigin", image))

		# The inbox goes first: its rows carry the external ids of a post and a sermon, and the app's
		# hash lookup by external id (SFAppData.getStringToHash) takes the last row it finds.
		inbox = self.section_by_tag("inbox")
		if inbox:
			for m in sorted(self.inbox_messages(), key=lambda m: int(m["postdate"])):
				content(inbox["id"], 0, int(m["postdate"]), m["title"], int(m["postdate"]),
						[("objecttype", m["objecttype"]), ("payload", m["payload"]), ("image", m["image"]),
						 ("externalid", m["externalid"]), ("postdate", m["postdate"])])

		o = self.single("contact")
		if o:
			content(o["section"], 0, 0, "", int(app["lastsync"]),
					[(k, jtrim(o[k])) for k in ("email", "phone", "facebook", "twitter", "content")])
		o = self.single("location")
		if o:
			content(o["section"], 0, 0, "", int(app["lastsync"]),
					[(k, jtrim(o[k])) for k in ("address", "city", "state", "zip")] + [("externalid", o["id"])])
		o = self.single("donate")
		if o:
			content(o["section"], 0, 0, jtrim(self.url(o["url"])), int(app["lastsync"]), [])
		o = self.single("stream")
		if o:
			content(o["section"], 0, 0, "", int(app["lastsync"]),
					[("streamid", jtrim(o["streamid"])), ("url", jtrim(self.url(o["url"]))),
					 ("content", jtrim(o["content"])), ("source", jtrim(o["source"])),
					 ("memberid", o.get("memberid", "")), ("externalid", o["id"])])

		bible = self.bible()
		if bible:
			content(bible["section"], 0, 0, "", int(app["lastsync"]),
					[("version", v["abbreviation"]) for v in bible["versions"]])
			books = {}
			for vid, v in enumerate(bible["versions"], 1):
				rows["bible_versions"].append((vid, v["abbreviation"], v["full_name"], v["copyright"],
											   int(v.get("sync_version", 1)), v.get("language", "en"), "", "", "", 0, 0))
				for b in v["books"]:
					books.setdefault(b["order"], (b["order"], b["abbr"], b["name"]))
					rows["bible_version_to_book"].append((vid, b["order"], b["chapters"], b["order"]))
			rows["bible_books"] = sorted(books.values())

		for cal in self.calendars():
			content(cal["section"], 0, 0, cal["calendarid"], int(app["lastsync"]),
					[("calendarid", jtrim(cal["calendarid"])), ("includedin", str(cal["section"])),
					 ("parsedcontent", self.calendar_parsed(cal, today)),
					 ("content", jtrim(self.calendar_content(cal, today)))])

		sermons_section = self.section_by_tag("sermons")
		series_id = {}
		for s in self.series():
			newest = max([m["date"] for m in self.sermons() if s["id"] in m["series"]] or [0])
			image = self.url(s.get("image", ""))
			series_id[s["id"]] = content(sermons_section["id"], 0, newest, s["title"], int(app["lastsync"]),
										 [("thumbnail", images.get(image, "")), ("thumbnailorigin", image),
										  ("preacher", s["preacher"]), ("externalid", s["id"]),
										  ("includedIn", self.included(s["includedIn"]))])
			for ext in s["includedIn"]:
				if ext in section_id:
					rows["playlist_to_section"].append((series_id[s["id"]], section_id[ext]))
		for m in self.sermons():
			parents = [series_id[i] for i in m["series"] if i in series_id]
			if not parents:
				continue
			cid = content(sermons_section["id"], parents[0], m["date"], m["title"], int(app["lastsync"]),
						  [("description", m["description"]), ("sermondate", m["date"]),
						   ("seriestitle", self.series_title(m)), ("preacher", m["preacher"]),
						   ("audiourl", self.url(m.get("audio", ""))), ("notesurl", self.url(m.get("notes", ""))),
						   ("videourl", self.url(m.get("video", ""))),
						   ("isdownloadable", "1" if m.get("downloadable") else "0"), ("externalid", m["id"])])
			for parent in parents:
				rows["sermon_to_playlist"].append((cid, parent))

		# posts and newsletters are stored the way SFPostModel saves them: in the posts section,
		# listed in each section of includedIn through post_to_section
		posts_section = self.section_by_tag("posts")
		for p in self.posts():
			thumbnail = self.url(p.get("thumbnail", ""))
			cid = content(posts_section["id"], 0, p["date"], p["title"], int(app["lastsync"]),
						  [("postdate", p["date"]), ("content", p["content"]), ("thumbnail", images.get(thumbnail, "")),
						   ("thumbnailorigin", thumbnail), ("externalid", p["id"]),
						   ("includedIn", self.included(p["includedIn"])), ("cats", p.get("cats", "")),
						   ("wpid", p.get("wpid", 0))])
			for ext in p["includedIn"]:
				if ext in section_id:
					rows["post_to_section"].append((cid, section_id[ext]))

		columns = {
			"config_lookup": "lookup_key, lookup_value",
			"ondevice_sections": "id, sf_tag, display_label, ui_location, position_index, last_update, external_id, "
								 "titles_enabled, layout, parent_id",
			"ondevice_section_meta": "ondevice_section_data_id, meta_key, meta_value",
			"section_content": "id, ondevice_section_id, parent_id, position_index, content, last_update",
			"section_content_meta": "section_content_id, meta_key, meta_value",
			"post_to_section": "post_section_content_id, ondevice_section_id",
			"playlist_to_section": "playlist_section_content_id, ondevice_section_id",
			"sermon_to_playlist": "sermon_section_content_id, playlist_section_content_id",
			"bible_versions": "id, abbreviation, full_name, copyright, sync_version, language, api_provider, api_key, "
							  "path, is_downloaded, access_time",
			"bible_books": "id, abbreviation, full_name",
			"bible_version_to_book": "version_id, book_id, last_chapter, book_order",
		}
		inserts = [("INSERT INTO %s (%s) VALUES (%s)" % (t, c, ", ".join("?" * len(c.split(",")))), rows[t])
				   for t, c in columns.items()]
		with open(SCHEMA_FILE, encoding="utf-8") as f:
			schema = f.read()
		return _sqlite_bytes(schema, inserts)

	# ------------------------------------------------------------------ Bible

	def version_text(self, version):
		path = version.get("text")
		if not path:
			return None
		if path not in self._texts:
			with open(os.path.join(HERE, path), encoding="utf-8") as f:
				self._texts[path] = json.load(f)["books"]
		return self._texts[path]

	def verse_count(self, book, chapter):
		for v in self.versions():
			text = self.version_text(v)
			if text and book in text and chapter <= len(text[book]):
				return len(text[book][chapter - 1])
		return 12

	def chapter_verses(self, abbreviation, book_abbr, chapter):
		"""The verses of one chapter, or None when the version has no such chapter."""
		v = self.version(abbreviation)
		if not v:
			return None
		book = next((b for b in v["books"] if b["abbr"] == book_abbr), None)
		if not book or not 1 <= chapter <= int(book["chapters"]):
			return None
		text = self.version_text(v)
		if text is not None and book_abbr in text and chapter <= len(text[book_abbr]):
			return text[book_abbr][chapter - 1]
		return ["Placeholder verse %d of %s %d: this stand-in serves no %s text." % (n, book["name"], chapter, abbreviation.upper())
				for n in range(1, self.verse_count(book_abbr, chapter) + 1)]

	def chapter_html(self, abbreviation, book_abbr, chapter):
		verses = self.chapter_verses(abbreviation, book_abbr, chapter)
		if verses is None:
			return None
		v = self.version(abbreviation)
		book = next(b for b in v["books"] if b["abbr"] == book_abbr)
		body = "\n".join("<p><sup>%d</sup>%s</p>" % (n, html.escape(text)) for n, text in enumerate(verses, 1))
		body += "\n<p><small>%s. %s</small></p>" % (html.escape(v["full_name"]), html.escape(v["copyright"]))
		return media.html_page("%s %d" % (book["name"], chapter), body)

	def bible_archive(self, abbreviation):
		"""<abbr>.tar.bz2 holding <abbr>/<Book>/<n>.html for every chapter of the version."""
		v = self.version(abbreviation)
		if not v:
			return None
		out = io.BytesIO()
		with tarfile.open(fileobj=out, mode="w:bz2") as tar:
			for b in v["books"]:
				for n in range(1, int(b["chapters"]) + 1):
					body = self.chapter_html(abbreviation, b["abbr"], n).encode("utf-8")
					info = tarfile.TarInfo("%s/%s/%d.html" % (abbreviation, b["abbr"], n))
					info.size = len(body)
					info.mtime = int(self.d["app"]["lastsync"])
					tar.addfile(info, io.BytesIO(body))
		return out.getvalue()

	def audio_url(self, abbreviation, book_and_chapter):
		"""The audio address of audiourl/<abbr>/<Book><n>, or None (only versions with audio)."""
		v = self.version(abbreviation)
		if not v or not v.get("audio"):
			return None
		for b in v["books"]:
			rest = book_and_chapter[len(b["abbr"]):]
			if book_and_chapter.startswith(b["abbr"]) and rest.isdigit() and 1 <= int(rest) <= int(b["chapters"]):
				return "%s/files/bible-audio/%s/%s/%d.wav" % (self.base, abbreviation, b["abbr"], int(rest))
		return None

	# ------------------------------------------------------------------ files (/files/...)

	def image(self, name):
		spec = self.d.get("images", {}).get(name)
		if not spec:
			return None
		return _png(spec["shape"], spec["color"])

	def sermon_audio(self, path):
		for m in self.sermons():
			if m.get("audio") == path:
				return _wav(float(m.get("duration", 6)), 220 + (int(m["id"]) % 12) * 40)
		return None

	def bible_audio(self, abbreviation, book_abbr, chapter):
		v = self.version(abbreviation)
		if not v or not v.get("audio") or self.chapter_verses(abbreviation, book_abbr, chapter) is None:
			return None
		book = next(b for b in v["books"] if b["abbr"] == book_abbr)
		return _wav(4.0, 300 + (int(book["order"]) * 7 + chapter * 30) % 400)

	def sermon_notes(self, path):
		for m in self.sermons():
			if m.get("notes") == path:
				lines = ["Series: " + self.series_title(m), "Preacher: " + m["preacher"],
						 "Date: " + datetime.datetime.fromtimestamp(int(m["date"]), datetime.timezone.utc).strftime("%B %d, %Y"), "",
						 " ".join(strip_tags(m["description"])), "", "Sermon notes of the stand-in server."]
				return media.pdf(m["title"], lines)
		return None

	def page(self, name):
		spec = self.d.get("pages", {}).get(name)
		if not spec:
			return None
		return media.html_page(spec["title"], "<p>%s</p>" % html.escape(spec.get("text", "")))


_png_cache = {}
_wav_cache = {}


def _png(shape, color):
	key = (shape, color)
	if key not in _png_cache:
		_png_cache[key] = media.png(shape, color)
	return _png_cache[key]


def _wav(seconds, frequency):
	key = (seconds, frequency)
	if key not in _wav_cache:
		_wav_cache[key] = media.wav(seconds, frequency)
	return _wav_cache[key]


def _sqlite_bytes(schema, inserts):
	"""Builds an SQLite file from a schema script and (sql, rows) inserts and returns its bytes."""
	with tempfile.TemporaryDirectory() as tmp:
		path = os.path.join(tmp, "db.sqlite")
		db = sqlite3.connect(path)
		try:
			db.executescript(schema)
			for sql, rows in inserts:
				db.executemany(sql, rows)
			db.commit()
		finally:
			db.close()
		with open(path, "rb") as f:
			return f.read()
