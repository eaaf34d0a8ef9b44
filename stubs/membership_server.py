#!/usr/bin/env python3
"""Stand-in for the membership panel that PremiumApi talks to (the real panel can't be had here).

Standard library only; listens on 127.0.0.1. As a licence server's stand-in it grants no membership,
code or trial; notifications come from notifications.json, the app's status from app_status.json,
and support messages are kept in memory. Start: python3 stubs/membership_server.py --port 8765
"""
import argparse
import json
import os
import time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SUPPORT = {}  # identity -> list of stored messages


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def version(text):
    return tuple(int(p) if p.isdigit() else 0 for p in str(text).strip().split("."))


def update_required(app_version, status):
    return bool(app_version) and version(app_version) < version(status["min_version"])


def check(f):
    return 200, {
        "premium": False,
        "message": "No membership is active for this account.",
        "update_required": update_required(f.get("app_version", ""), load("app_status.json")),
    }


def redeem(f):
    if not f.get("code", "").strip():
        return 200, {"ok": False, "error": "empty_code", "message": "Enter a code."}
    return 200, {"ok": False, "error": "invalid_code", "message": "This code is not valid."}


def trial_start(f):
    return 200, {"ok": False, "error": "trial_unavailable", "message": "No trial is granted."}


def trial_status(f):
    return 200, {"ok": True, "trial_claimed": False, "trial_active": False}


def notifications(f):
    since = int(f.get("since_id") or 0)
    items = [n for n in load("notifications.json") if n["id"] > since]
    return 200, {"notifications": items, "device_blocked": False}


def identity(f):
    return "user:" + f["username"] if f.get("username") else "device:" + f.get("device_id", "")


def support_send(f):
    if not f.get("message", "").strip():
        return 400, {"ok": False, "error": "empty_message"}
    messages = SUPPORT.setdefault(identity(f), [])
    messages.append({
        "id": len(messages) + 1,
        "sender": "user",
        "message": f["message"],
        "created_at": time.strftime("%Y-%m-%d %H:%M:%S"),
    })
    return 200, {"ok": True}


def support_messages(f):
    since = int(f.get("since_id") or 0)
    return 200, {"messages": [m for m in SUPPORT.get(identity(f), []) if m["id"] > since]}


def app_status(f):
    status = load("app_status.json")
    status["update_required"] = update_required(f.get("app_version", ""), status)
    return 200, status


POST = {
    "/api/check.php": (check, ("username", "password", "device_id")),
    "/api/redeem.php": (redeem, ()),
    "/api/trial_start.php": (trial_start, ("device_id",)),
    "/api/trial_status.php": (trial_status, ("device_id",)),
    "/api/notifications.php": (notifications, ("username", "password")),
    "/api/support_send.php": (support_send, ()),
    "/api/support_messages.php": (support_messages, ()),
}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/api/app_status.php":
            return self.reply(404, {"error": "not_found"})
        self.reply(*app_status(dict(parse_qsl(url.query))))

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = dict(parse_qsl(self.rfile.read(length).decode("utf-8")))
        if self.path not in POST:
            return self.reply(404, {"error": "not_found"})
        handler, required = POST[self.path]
        missing = [k for k in required if not form.get(k)]
        if missing:
            return self.reply(400, {"ok": False, "error": "missing " + ", ".join(missing)})
        self.reply(*handler(form))


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    port = parser.parse_args().port
    print(f"membership panel stand-in on http://127.0.0.1:{port}", flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
