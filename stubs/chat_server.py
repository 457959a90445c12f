#!/usr/bin/env python3
"""Stand-in for the app's chat server, for runs and tries on this machine (Python 3 standard library only).

Start: python3 stubs/chat_server.py PORT   (listens on 127.0.0.1:PORT; point the app at it with
-Dkshare.server=http://127.0.0.1:PORT/). Users, markets and news come from data.json beside this file;
messages live in memory and uploaded files in a temporary folder. The admin/ calls let a run play the
market's admin. Form fields in, JSON out.
"""
import email.parser
import email.policy
import json
import os
import secrets
import sys
import tempfile
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")))
USERS = {u["id"]: u for u in DATA["users"]}
MARKETS = {m["id"]: m for m in DATA["markets"]}
UPLOADS = tempfile.mkdtemp(prefix="kshare-uploads-")
LOCK = threading.Lock()
messages = {}   # id -> message dict as the app reads it
tokens = {}     # api_token -> user id
fcm_ids = {}    # user id -> FCM token
next_id = [1]


def error(text):
    return {"status": "error", "message": text}


def as_int(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return None


def add_message(user_id, market_id, text, mtype, isadmin):
    with LOCK:
        msg = {"id": next_id[0], "message": text, "mtype": mtype, "isadmin": isadmin, "user_id": user_id,
               "created_at": time.strftime("%d/%m/%Y %I:%M %p"), "status": 0, "market_id": market_id}
        messages[msg["id"]] = msg
        next_id[0] += 1
    return msg


def with_names(key, msg):
    return {"status": "success", key: msg, "user_name": USERS[msg["user_id"]]["name"],
            "market_name": MARKETS[msg["market_id"]]["name"]}


def new_message(f, text, mtype):
    user_id, market_id = as_int(f.get("user_id")), as_int(f.get("market_id"))
    if user_id not in USERS or market_id not in MARKETS:
        return error("unknown user or market")
    if not text:
        return error("empty message")
    return with_names("data", add_message(user_id, market_id, text, mtype, 0))


def login(f):
    for user in USERS.values():
        if user["email"] == f.get("email") and user["password"] == f.get("password"):
            token = secrets.token_hex(16)
            tokens[token] = user["id"]
            if f.get("fcm_id"):
                fcm_ids[user["id"]] = f["fcm_id"]
            return {"status": "success", "data": {"id": user["id"], "name": user["name"], "api_token": token}}
    return error("wrong e-mail or password")


def upload_file(f, files):
    name, content = files.get("filePart", (None, None))
    if not name or name != os.path.basename(name) or name.startswith("."):
        return error("no file")
    with open(os.path.join(UPLOADS, name), "wb") as out:
        out.write(content)
    return new_message(f, name, 1)


def sms_status(f):
    if f.get("api_token") not in tokens:
        return error("not signed in")
    ids = [as_int(i) for i in f.get("ids", "").split(",")]
    return {"status": "success",
            "data": [{"id": i, "status": messages[i]["status"]} for i in ids if i in messages]}


def sms_read(f):
    user_id = tokens.get(f.get("api_token"))
    if user_id is None or user_id != as_int(f.get("user_id")):
        return error("not signed in")
    market_id = as_int(f.get("market_id"))
    with LOCK:
        for msg in messages.values():
            if msg["isadmin"] and msg["user_id"] == user_id and market_id in (None, msg["market_id"]):
                msg["status"] = 2
    return {"status": "success"}


def delete_sms(f):
    msg = messages.get(as_int(f.get("id")))
    if msg is None or msg["isadmin"] or tokens.get(f.get("api_token")) != msg["user_id"]:
        return error("cannot delete")
    with LOCK:
        messages.pop(msg["id"], None)
    return {"status": "success"}


def get_message(f):
    msg = messages.get(as_int(f.get("id")))
    if msg is None or tokens.get(f.get("api_token")) != msg["user_id"]:
        return error("no such message")
    return with_names("message", msg)


def fcm_update(f):
    user_id = tokens.get(f.get("api_token"))
    if user_id is None or user_id != as_int(f.get("user_id")) or not f.get("fcm_id"):
        return error("not signed in")
    fcm_ids[user_id] = f["fcm_id"]
    return {"status": "success"}


def admin_reply(f):
    user_id, market_id = as_int(f.get("user_id")), as_int(f.get("market_id"))
    mtype = as_int(f.get("mtype")) or 0
    if user_id not in USERS or market_id not in MARKETS or not f.get("message"):
        return error("unknown user or market, or empty message")
    return {"status": "success", "id": add_message(user_id, market_id, f["message"], mtype, 1)["id"]}


def admin_status(f):
    status = as_int(f.get("status"))
    if status not in (0, 1, 2):
        return error("bad status")
    with LOCK:
        for i in f.get("ids", "").split(","):
            if as_int(i) in messages:
                messages[as_int(i)]["status"] = status
    return {"status": "success"}


POSTS = {
    "api/login": login, "api/uploadsms": lambda f: new_message(f, f.get("message", "").strip(), 0),
    "api/smsstatus": sms_status, "api/smsread": sms_read, "api/deletesms": delete_sms,
    "api/getmessage": get_message, "api/user/fcm_update": fcm_update,
    "admin/reply": admin_reply, "admin/status": admin_status,
}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urllib.parse.urlparse(self.path).path.lstrip("/")
        if path == "api/markets":
            return self.send(200, DATA["markets"])
        if path == "api/news":
            return self.send(200, DATA["news"])
        if path.startswith("uploads/"):
            name = urllib.parse.unquote(path[len("uploads/"):])
            file = os.path.join(UPLOADS, name)
            if name == os.path.basename(name) and os.path.isfile(file):
                with open(file, "rb") as data:
                    return self.send(200, data.read(), "application/octet-stream")
        self.send(404, error("not found"))

    def do_POST(self):
        path = urllib.parse.urlparse(self.path).path.lstrip("/")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        kind = self.headers.get("Content-Type", "")
        fields, files = {}, {}
        if kind.startswith("multipart/form-data"):
            parsed = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + kind.encode() + b"\r\n\r\n" + body)
            for part in parsed.iter_parts():
                name = part.get_param("name", header="content-disposition")
                if part.get_filename() is not None:
                    files[name] = (part.get_filename(), part.get_payload(decode=True))
                else:
                    fields[name] = part.get_payload(decode=True).decode()
        else:
            fields = {k: v[0] for k, v in urllib.parse.parse_qs(body.decode(), keep_blank_values=True).items()}
        if path == "api/uploadfile":
            return self.send(200, upload_file(fields, files))
        if path in POSTS:
            return self.send(200, POSTS[path](fields))
        self.send(404, error("not found"))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("chat stand-in on http://127.0.0.1:%d/ (uploads in %s)" % (port, UPLOADS), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
