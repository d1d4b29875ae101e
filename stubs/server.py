#!/usr/bin/env python3
# Stand-in for the panel, the Xtream-style IPTV server and TMDB, for running the app on this
# machine. Everything comes from stubs/data.json; plays are kept in memory as watch history.
# Start: python3 stubs/server.py [--port N]  (or env STUBS_PORT; STUBS_LOGIN_MODE=code)
import argparse, base64, json, os, re, signal, struct, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    D = json.load(f)
START = int(time.time())
SLOT = D["epg_slot_minutes"] * 60
HISTORY, LOCK = {}, threading.Lock()  # username -> plays, oldest first
PORT, BASE = 8765, ""  # set in main() from the port actually bound
LIVE = {x["id"]: x for x in D["live"]}
MOVIES = {x["id"]: x for x in D["movies"]}
SERIES = {x["id"]: x for x in D["series"]}
EPISODES = {e["id"]: (s, se, i, e) for s in D["series"] for se in s["seasons"] for i, e in enumerate(se["eps"], 1)}
IMAGES = set(re.findall(r"/img/([\w-]+)\.png", json.dumps(D["panel"])))
IMAGES |= {f"live{i}" for i in LIVE} | {f"movie{i}" for i in MOVIES} | {f"series{i}" for i in SERIES}


def img(name):
    return f"{BASE}/img/{name}.png"


def login_mode():
    return "code" if os.environ.get("STUBS_LOGIN_MODE") == "code" else D["panel"]["login_mode"]


def png(name):
    w, h = (160, 90) if name.startswith("wallpaper") else (64, 64)
    rgb = zlib.crc32(name.encode()).to_bytes(4, "big")[1:]
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress((b"\0" + rgb * w) * h)) + chunk(b"IEND", b""))


def media(ext):
    if ext == "ts":  # MPEG-TS null packets: sync byte 0x47, PID 0x1FFF
        return "video/mp2t", (b"\x47\x1f\xff\x10" + b"\xff" * 184) * 64
    box = struct.pack(">I4s4sI8s", 24, b"ftyp", b"isom", 512, b"isomiso2")
    return ("video/x-matroska" if ext == "mkv" else "video/mp4"), box + struct.pack(">I4s", 8200, b"free") + bytes(8192)


def dur(m):
    return {"duration": f"{m // 60:02d}:{m % 60:02d}:00", "duration_secs": m * 60}


def b64(s):
    return base64.b64encode(s.encode("utf-8")).decode("ascii")


def account(q):
    u, p = q.get("username", ""), q.get("password", "")
    return next((a for a in D["accounts"] if a["username"] == u and a["password"] == p), None)


def epg(ch, now, limit):
    out, s0 = [], now - now % SLOT  # the programme now playing started at the last slot boundary
    for k in range(limit):
        s = s0 + k * SLOT
        title = ch["epg"][(s // SLOT) % len(ch["epg"])]
        fmt = lambda t: time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(t))
        out.append({"id": f"{ch['id']}{s // SLOT}", "title": b64(title), "lang": "pt",
                    "start": fmt(s), "end": fmt(s + SLOT),
                    "description": b64(f"{title} - {ch['name']}."), "channel_id": f"{ch['id']}.stub",
                    "start_timestamp": str(s), "stop_timestamp": str(s + SLOT)})
    return out


def live_json(x):
    return {"num": D["live"].index(x) + 1, "name": x["name"], "stream_type": "live", "stream_id": x["id"],
            "stream_icon": img(f"live{x['id']}"), "epg_channel_id": f"{x['id']}.stub", "added": D["added"],
            "category_id": x["cat"]}


def movie_json(x):
    return {"num": D["movies"].index(x) + 1, "name": x["name"], "stream_type": "movie", "stream_id": x["id"],
            "stream_icon": img(f"movie{x['id']}"), "rating": x["rating"], "added": D["added"],
            "category_id": x["cat"], "container_extension": x["ext"]}


def series_json(x):
    return {"num": D["series"].index(x) + 1, "name": x["name"], "series_id": x["id"], "cover": img(f"series{x['id']}"),
            "plot": x["plot"], "cast": x["cast"], "director": x["director"], "genre": x["genre"],
            "releaseDate": x["date"], "last_modified": D["added"], "rating": x["rating"],
            "rating_5_points": round(float(x["rating"]) / 2, 1), "category_id": x["cat"]}


def series_info(s):
    if not s:
        return {"seasons": [], "episodes": {}}
    cover = img(f"series{s['id']}")
    ep = lambda se, i, e: {"id": str(e["id"]), "episode_num": i, "title": e["t"], "season": se["n"],
                           "container_extension": se["ext"],
                           "info": {"plot": e["plot"], **dur(e["min"]), "movie_image": cover}}
    return {"seasons": [{"season_number": se["n"], "name": f"Temporada {se['n']}", "episode_count": len(se["eps"]),
                         "id": se["n"], "air_date": s["date"], "cover": cover} for se in s["seasons"]],
            "info": series_json(s),
            "episodes": {str(se["n"]): [ep(se, i, e) for i, e in enumerate(se["eps"], 1)] for se in s["seasons"]}}


def vod_info(m):
    if not m:
        return {"info": None, "movie_data": None}
    return {"info": {"name": m["name"], "plot": m["plot"], "genre": m["genre"], "releasedate": m["date"],
                     **dur(m["min"]), "rating": m["rating"], "movie_image": img(f"movie{m['id']}")},
            "movie_data": {"stream_id": m["id"], "name": m["name"], "added": D["added"],
                           "category_id": m["cat"], "container_extension": m["ext"]}}


def num(q, key):
    v = q.get(key, "")
    return int(v) if v.isdigit() else None


def player_api(q):
    acct, act, now = account(q), q.get("action"), int(time.time())
    if not act:
        if not acct:
            return 200, {"user_info": {"auth": 0}}
        return 200, {"user_info": {"username": acct["username"], "password": acct["password"], "auth": 1,
                                   "status": "Active", "exp_date": str(START + acct["days"] * 86400)},
                     "server_info": {"url": "127.0.0.1", "port": str(PORT), "https_port": str(PORT),
                                     "server_protocol": "http", "rtmp_port": str(PORT), "timezone": "UTC",
                                     "timestamp_now": now}}
    if not acct:
        return 401, {"user_info": {"auth": 0}}
    cat = q.get("category_id")
    kind = act[4:-11] if act.endswith("_categories") else None
    if kind in ("live", "vod", "series"):
        return 200, [{"category_id": k, "category_name": v, "parent_id": 0}
                     for k, v in D[f"{kind}_categories"].items()]
    lists = {"get_live_streams": ("live", live_json), "get_vod_streams": ("movies", movie_json),
             "get_series": ("series", series_json)}
    if act in lists:  # category_id filters; without it, everything
        key, conv = lists[act]
        return 200, [conv(x) for x in D[key] if not cat or x["cat"] == cat]
    if act == "get_series_info":
        return 200, series_info(SERIES.get(num(q, "series_id")))
    if act == "get_vod_info":
        return 200, vod_info(MOVIES.get(num(q, "vod_id")))
    if act == "get_short_epg":
        ch = LIVE.get(num(q, "stream_id"))
        return 200, {"epg_listings": epg(ch, now, num(q, "limit") or 4) if ch else []}
    if act == "get_user_watching":
        with LOCK:
            plays = list(reversed(HISTORY.get(acct["username"], [])))
        return 200, {"live": [p for p in plays if p["stream_type"] == "live"],
                     "vod": [p for p in plays if p["stream_type"] != "live"]}
    return 200, []


def play(kind, q, sid, record):
    """Checks a stream request; returns (status, ext) and, for a GET, records the play as history."""
    acct, now = account(q), int(time.time())
    if not acct:
        return 401, None
    if kind == "live" and sid in LIVE:
        ch = LIVE[sid]
        e = {"stream_id": sid, "name": ch["name"], "stream_type": "live", "container_extension": "ts",
             "programme": ch["epg"][(now // SLOT) % len(ch["epg"])]}
    elif kind == "movie" and sid in MOVIES:
        m = MOVIES[sid]
        e = {"stream_id": sid, "name": m["name"], "stream_type": "movie", "container_extension": m["ext"]}
    elif kind == "series" and sid in EPISODES:
        s, se, i, ep = EPISODES[sid]
        e = {"stream_id": sid, "name": f"{s['name']} T{se['n']}E{i} - {ep['t']}", "stream_type": "series",
             "series_id": s["id"], "season": se["n"], "episode_num": i, "container_extension": se["ext"]}
    else:
        return 404, None
    e["watched_at"] = now
    if record:  # one entry per item: a replay (or a player's repeated range request) moves it to the top
        with LOCK:
            h = HISTORY.setdefault(acct["username"], [])
            h[:] = [p for p in h if (p["stream_type"], p["stream_id"]) != (kind, sid)] + [e]
    return 200, e["container_extension"]


def tmdb(path, q):
    if q.get("api_key") != D["tmdb"]["key"]:
        return 401, {"status_code": 7, "status_message": "Invalid API key.", "success": False}
    def conv(kind, x):
        t, d = ("title", "release_date") if kind == "movie" else ("name", "first_air_date")
        return {"id": x["id"], t: x["title"], d: x["date"], "overview": x["overview"]}
    m = re.fullmatch(r"/tmdb/3/search/(movie|tv)", path)
    if m:
        query = q.get("query", "").strip().casefold()
        hits = [conv(m[1], x) for x in D["tmdb"][m[1]] if query and query in x["title"].casefold()]
        return 200, {"page": 1, "results": hits, "total_pages": 1, "total_results": len(hits)}
    m = re.fullmatch(r"/tmdb/3/(movie|tv)/(\d+)", path)
    hit = m and next((x for x in D["tmdb"][m[1]] if x["id"] == int(m[2])), None)
    if hit:
        return 200, conv(m[1], hit)
    return 404, {"status_code": 34, "status_message": "Not found.", "success": False}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_GET(self):
        u = urlsplit(self.path)
        path, q = u.path, {k: v[0] for k, v in parse_qs(u.query).items()}
        if path == "/panel/config":
            return self.send(200, {"ok": True, **json.loads(json.dumps(D["panel"]).replace("{base}", BASE)), "login_mode": login_mode()})
        if path == "/player_api.php":
            return self.send(*player_api(q))
        if path.startswith("/tmdb/3/"):
            return self.send(*tmdb(path, q))
        if path == "/home":
            h = D["home"]
            page = (f"<!doctype html><html><head><meta charset='utf-8'><title>{h['title']}</title></head>"
                    f"<body style='background:#050a12;color:#fff'><h1>{h['title']}</h1>"
                    f"<p>{h['text']}</p></body></html>")
            return self.send(200, page.encode("utf-8"), "text/html; charset=utf-8")
        m = re.fullmatch(r"/img/([\w-]+)\.png", path)
        if m and m[1] in IMAGES:
            return self.send(200, png(m[1]), "image/png")
        m = re.fullmatch(r"/(live|movie|series)/([^/]+)/([^/]+)/(\d+)\.(\w+)", path)
        if m:
            acct = {"username": unquote(m[2]), "password": unquote(m[3])}
            code, ext = play(m[1], acct, int(m[4]), self.command == "GET")
            if code != 200:
                return self.send(code, {"error": "unauthorized" if code == 401 else "not found"})
            ctype, body = media(ext)
            return self.send(200, body, ctype)
        self.send(404, {"error": "not found"})

    do_HEAD = do_GET

    def log_message(self, fmt, *args):
        print(f"{self.log_date_time_string()} {fmt % args}", flush=True)


def main():
    global PORT, BASE
    ap = argparse.ArgumentParser(description="Stand-in panel / Xtream / TMDB server for the app.")
    ap.add_argument("--port", type=int, default=int(os.environ.get("STUBS_PORT", "8765")))
    srv = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    srv.daemon_threads = True
    PORT = srv.server_address[1]
    BASE = f"http://127.0.0.1:{PORT}"

    def stop(*_):
        raise KeyboardInterrupt
    for sig in (signal.SIGTERM, signal.SIGINT):  # SIGINT too: a backgrounded shell job ignores it
        signal.signal(sig, stop)
    print(f"stubs: listening on {BASE}/ (login_mode={login_mode()})", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()
        print("stubs: stopped", flush=True)


if __name__ == "__main__":
    main()
