#!/usr/bin/env python3
# Stand-in for the vendor's HTTP API, for running the app on this machine (no mail, WhatsApp or payments).
"""Serves only the calls the desktop app makes; state lives in memory, started from a seed file.

Codes the real service would mail or send on WhatsApp are printed on stdout and returned in `debug_otp`.
Billing always answers the unpaid Free plan: nothing here raises it.

    python3 stubs/server.py [--host 127.0.0.1] [--port 0] [--seed stubs/seed.json] [--port-file PATH]

STUB_ACCESS_TTL (seconds, default 300) shortens access tokens for tests of the expiry path.
"""
import argparse
import base64
import hashlib
import hmac
import json
import math
import os
import random
import re
import secrets
import sys
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ACCESS_TTL = int(os.environ.get("STUB_ACCESS_TTL", "300"))
REFRESH_TTL = 30 * 86400
OTP_TTL, OTP_COOLDOWN = 600, 60
LEASE_TTL = 12 * 3600          # another device's lease younger than this needs take_over
MAX_PAYLOAD = 2_500_000        # WorkspaceSessionPayload.MAX_BYTES
EXPIRY_WARN_DAYS = 7
FREE_PLAN = {"id": 1, "name": "Free", "slug": "free", "workspace_limit": 5,
             "storage_limit_mb": 100, "price_monthly": 0.0}
FREE_LIMITS = {"workspace_limit": 5, "storage_limit_mb": 100, "team_members": 1,
               "proxy_limit": 10, "api_access": False}
CONSOLE_NOTE = "Code printed on the stand-in server's console"
BAD_CODE = "The code is invalid or has expired. Request a new one."
DEFAULT_BOOKMARKS = [{"slot": i, "url": f"https://www.{label.lower()}.com/", "label": label, "icon_key": label.lower()}
                     for i, label in enumerate(["Facebook", "Google", "TikTok", "LinkedIn", "YouTube"])]
PROXY_TYPES = {"http": "http", "https": "https", "socks5": "socks5", "socks": "socks5"}
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
SCREENS = [(1920, 1080, 1.0), (1366, 768, 1.0), (1536, 864, 1.25), (1440, 900, 1.0), (2560, 1440, 1.5)]
FIREFOX = [128, 131, 133, 135, 136]
COUNTRY_LOCALE = {"US": ("en-US", "America/New_York"), "GB": ("en-GB", "Europe/London"),
                  "DE": ("de-DE", "Europe/Berlin"), "FR": ("fr-FR", "Europe/Paris"),
                  "CA": ("en-CA", "America/Toronto"), "AE": ("ar-AE", "Asia/Dubai")}


class ApiError(Exception):
    def __init__(self, status, error, **extra):
        super().__init__(error)
        self.status, self.error, self.extra = status, error, extra


def now():
    return time.time()


def iso(ts):
    return None if ts is None else datetime.fromtimestamp(ts, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def b64u(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


def b64u_dec(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def sha256_hex(text):
    return hashlib.sha256(text.encode("utf-8")).hexdigest()


def hash_password(password, salt_hex=None):
    salt = bytes.fromhex(salt_hex) if salt_hex else secrets.token_bytes(16)
    return salt.hex(), hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 100_000).hex()


def norm_phone(phone):
    return re.sub(r"\D", "", phone or "").lstrip("0")


def norm_dial(dial):
    digits = re.sub(r"\D", "", dial or "")
    return "+" + digits if digits else None


def plural(n, word):
    return f"{n} {word}{'' if n == 1 else 's'}"


class Body:
    """Typed reads of a JSON request body. Gson serializes nulls, so null counts as absent."""

    def __init__(self, data, query):
        self.data, self.query = data, query

    def has(self, key):
        return self.data.get(key) is not None

    def str(self, key, required=False, max_len=255):
        v = self.data.get(key)
        if isinstance(v, str):
            v = v.strip()
        if v is None or v == "":
            if required:
                raise ApiError(400, f"The {key} field is required.")
            return v
        if not isinstance(v, str) or len(v) > max_len:
            raise ApiError(400, f"The {key} field must be a string of at most {max_len} characters.")
        return v

    def int(self, key, required=False):
        v = self.data.get(key)
        if v is None and not required:
            return None
        if isinstance(v, bool) or not isinstance(v, (int, float)) or v != int(v):
            raise ApiError(400, f"The {key} field must be an integer.")
        return int(v)

    def bool(self, key):
        v = self.data.get(key, False)
        if not isinstance(v, bool) and v is not None:
            raise ApiError(400, f"The {key} field must be true or false.")
        return bool(v)

    def password(self, key, new=False):
        v = self.data.get(key)
        if not isinstance(v, str) or not v:
            raise ApiError(400, f"The {key} field is required.")
        if new and not 8 <= len(v) <= 128:
            raise ApiError(400, f"The {key} must be 8 to 128 characters.")
        return v


ROUTES = []


def route(method, pattern, auth="verified"):
    """auth: None (public), "any" (signed in, even pending verification) or "verified"."""
    def deco(fn):
        ROUTES.append((method, re.compile("^/api/" + pattern + "/?$"), fn, auth))
        return fn
    return deco


class Api:
    def __init__(self):
        self.lock = threading.RLock()
        self.secret = secrets.token_bytes(32)          # per-run JWT signing key
        self.counters = {}
        self.users, self.refresh_tokens, self.otps, self.devices = {}, {}, {}, {}
        self.proxies, self.workspaces, self.bookmarks, self.sessions = {}, {}, {}, {}

    def next_id(self, kind):
        self.counters[kind] = self.counters.get(kind, 0) + 1
        return self.counters[kind]

    def load_seed(self, path):
        with open(path, encoding="utf-8") as f:
            seed = json.load(f)
        for acc in seed.get("accounts", []):
            u = self.new_user(acc["name"], acc["email"], acc["password"], acc.get("phone"), acc.get("dial_code"))
            u.update(country=acc.get("country"), status=acc.get("status", "active"),
                     two_factor=bool(acc.get("two_factor")))
            refs = {}
            for p in acc.get("proxies", []):
                proxy = self.save_proxy(u, None, Body(p, {}))
                if "expires_in_days" in p:       # relative, so the seed never goes stale
                    proxy["expires_at"] = now() + float(p["expires_in_days"]) * 86400
                elif p.get("expires_at"):
                    proxy["expires_at"] = datetime.fromisoformat(p["expires_at"].replace("Z", "+00:00")).timestamp()
                refs[p.get("ref") or p.get("label")] = proxy["id"]
            for w in acc.get("workspaces", []):
                ws = self.save_workspace(u, None, Body(dict(w, proxy_id=refs.get(w.get("proxy"))), {}))
                if w.get("has_dedicated_ip"):
                    ws.update(has_dedicated_ip=True, dedicated_ip_id=self.next_id("dip"),
                              dedicated_public_ip=w.get("dedicated_public_ip"),
                              dedicated_ip_country=w.get("dedicated_ip_country"), dedicated_ip_status="active")
            self.bookmarks[u["id"]] = [dict(s) for s in acc.get("quick_bookmarks", [])]

    # ---------------------------------------------------------------- accounts, tokens, codes
    def new_user(self, name, email, password, phone, dial):
        salt, digest = hash_password(password)
        u = {"id": self.next_id("user"), "name": name, "email": email.strip().lower(),
             "phone": norm_phone(phone) or None, "dial_code": norm_dial(dial), "country": None,
             "role": "user", "status": "pending_verification", "two_factor": False,
             "salt": salt, "pw_hash": digest, "token_version": 1, "created_at": now()}
        self.users[u["id"]] = u
        self.bookmarks[u["id"]] = []
        return u

    def user_by_email(self, email):
        email = (email or "").strip().lower()
        return next((u for u in self.users.values() if u["email"] == email), None)

    def user_by_phone(self, phone, dial):
        phone, dial = norm_phone(phone), norm_dial(dial)
        return next((u for u in self.users.values() if phone and u["phone"] == phone
                     and (dial is None or u["dial_code"] == dial)), None)

    def check_phone(self, b, key, dial, u=None):
        phone = norm_phone(b.str(key, max_len=24))
        if phone and not 4 <= len(phone) <= 15:
            raise ApiError(400, "The phone must have 4 to 15 digits.")
        other = self.user_by_phone(phone, dial) if phone else None
        if other and other is not u:
            raise ApiError(409, "Another account already uses this phone number.")
        return phone or None

    def check_password(self, u, password):
        return hmac.compare_digest(hash_password(password, u["salt"])[1], u["pw_hash"])

    def set_password(self, u, password):
        u["salt"], u["pw_hash"] = hash_password(password)
        u["token_version"] += 1          # access tokens issued before stop working too
        self.refresh_tokens = {k: v for k, v in self.refresh_tokens.items() if v["uid"] != u["id"]}

    def user_dto(self, u):
        return {"id": u["id"], "name": u["name"], "email": u["email"], "phone": u["phone"],
                "phone_dial_code": u["dial_code"], "country": u["country"], "role": u["role"],
                "status": u["status"], "email_verified": u["status"] != "pending_verification",
                "created_at": iso(u["created_at"]), "plan_name": FREE_PLAN["name"], "plan_slug": FREE_PLAN["slug"]}

    def issue_tokens(self, u):
        t = int(now())
        head = b64u(b'{"alg":"HS256","typ":"JWT"}')
        claims = {"sub": str(u["id"]), "iat": t, "exp": t + ACCESS_TTL, "tv": u["token_version"],
                  "jti": secrets.token_hex(8)}
        body = b64u(json.dumps(claims, separators=(",", ":")).encode())
        sig = b64u(hmac.new(self.secret, f"{head}.{body}".encode(), hashlib.sha256).digest())
        refresh = secrets.token_urlsafe(32)
        self.refresh_tokens[sha256_hex(refresh)] = {"uid": u["id"], "exp": t + REFRESH_TTL}
        return {"access_token": f"{head}.{body}.{sig}", "refresh_token": refresh, "expires_in": ACCESS_TTL}

    def authenticate(self, header):
        token = header[7:].strip() if header and header.startswith("Bearer ") else ""
        if not token:
            raise ApiError(401, "Unauthenticated: missing bearer token")
        parts = token.split(".")
        try:
            if len(parts) != 3 or json.loads(b64u_dec(parts[0])).get("alg") != "HS256":
                raise ValueError
            expected = b64u(hmac.new(self.secret, f"{parts[0]}.{parts[1]}".encode(), hashlib.sha256).digest())
            if not hmac.compare_digest(expected, parts[2]):
                raise ValueError
            claims = json.loads(b64u_dec(parts[1]))
            exp, uid = int(claims["exp"]), int(claims["sub"])
        except (ValueError, KeyError, TypeError, AttributeError):
            raise ApiError(401, "Unauthenticated: invalid token")
        if exp <= now():
            raise ApiError(401, "Unauthenticated: token expired")
        u = self.users.get(uid)
        if u is None or claims.get("tv") != u["token_version"]:
            raise ApiError(401, "Unauthenticated: token revoked")
        return u

    def signed_in(self, u, b, verification=None):
        """AuthData for a successful sign-in; remembers the device's name for lease hints."""
        dev = b.data.get("device_uuid")
        if isinstance(dev, str) and dev:
            self.devices[(u["id"], dev)] = b.data.get("device_name") or "another device"
        return {"user": self.user_dto(u), "tokens": self.issue_tokens(u),
                "requires_verification": u["status"] == "pending_verification",
                "requires_2fa": False, "new_device": False, "verification": verification}

    def issue_otp(self, purpose, key, label, strict=True):
        """A new 6-digit code, printed on the console. Inside the cooldown: 429 (strict) or the live code."""
        entry, t = self.otps.get((purpose, key)), now()
        if entry and entry["exp"] > t and t - entry["sent"] < OTP_COOLDOWN:
            wait = math.ceil(entry["sent"] + OTP_COOLDOWN - t)
            if strict:
                raise ApiError(429, f"Please wait {plural(wait, 'second')} before requesting another code.",
                               cooldown_seconds=wait, retry_after=wait)
            return entry
        entry = {"code": f"{secrets.randbelow(10 ** 6):06d}", "sent": t, "exp": t + OTP_TTL}
        self.otps[(purpose, key)] = entry
        print(f"OTP {label}: {entry['code']}", flush=True)
        return entry

    def consume_otp(self, purpose, key, code):
        entry = self.otps.get((purpose, key))
        code = code.strip() if isinstance(code, str) else ""
        if not code:
            raise ApiError(400, "The otp field is required.")
        if entry is None or entry["exp"] <= now():
            self.otps.pop((purpose, key), None)
            raise ApiError(422, BAD_CODE)
        if not hmac.compare_digest(entry["code"], code):
            raise ApiError(422, "The code is incorrect.")
        del self.otps[(purpose, key)]      # single use

    @staticmethod
    def otp_payload(entry, channel, where):
        left = math.ceil(entry["sent"] + OTP_COOLDOWN - now())
        return {"otp_sent": True, "expires_at": iso(entry["exp"]), "cooldown_seconds": max(1, left),
                "mail_status": "console" if channel == "email" else None,
                "wa_status": "console" if channel == "whatsapp" else None,
                "user_message": f"{CONSOLE_NOTE} ({channel} for {where}).", "debug_otp": entry["code"]}

    def email_code(self, u, strict):
        entry = self.issue_otp("email", u["id"], f"email for {u['email']}", strict)
        return self.otp_payload(entry, "email", u["email"])

    def phone_user(self, b):
        return self.user_by_phone(b.str("phone", required=True, max_len=24), b.str("dial_code", max_len=8))

    # ---------------------------------------------------------------- auth routes
    @route("POST", "v1/auth/register", auth=None)
    def register(self, b, u, args):
        name, email = b.str("name", required=True, max_len=100), b.str("email", required=True).lower()
        if not EMAIL_RE.match(email):
            raise ApiError(400, "The email must be a valid email address.")
        password = b.password("password", new=True)
        if self.user_by_email(email):
            raise ApiError(409, "An account with this email already exists.")
        dial = b.str("dial_code", max_len=8)
        u = self.new_user(name, email, password, self.check_phone(b, "phone", dial), dial)
        data = self.signed_in(u, b, self.email_code(u, strict=False))
        return 201, data, "Account created. Enter the code to verify your email."

    @route("POST", "v1/auth/login", auth=None)
    def login(self, b, u, args):
        email, password = b.str("email", required=True), b.password("password")
        u = self.user_by_email(email)
        if u is None or not self.check_password(u, password):
            raise ApiError(401, "Invalid email or password.")
        pending = u["status"] == "pending_verification"
        return 200, self.signed_in(u, b, self.email_code(u, strict=False) if pending else None), "Signed in."

    @route("POST", "v1/auth/refresh", auth=None)
    def refresh(self, b, u, args):
        entry = self.refresh_tokens.pop(sha256_hex(b.str("refresh_token", required=True, max_len=512)), None)
        if entry is None or entry["exp"] <= now() or entry["uid"] not in self.users:
            raise ApiError(401, "Unauthenticated: invalid or expired refresh token")
        return 200, {"tokens": self.issue_tokens(self.users[entry["uid"]])}, None   # rotated pair

    @route("GET", "v1/auth/me", auth="any")
    def me(self, b, u, args):
        return 200, self.user_dto(u), None

    # The app reads profile and password refusals from the envelope of a 200 answer.
    @route("PUT", "v1/auth/profile", auth="any")
    def update_profile(self, b, u, args):
        if b.has("name") and not b.str("name", max_len=100):
            raise ApiError(200, "Please enter your display name.")
        dial = norm_dial(b.str("phone_dial_code", max_len=8)) or u["dial_code"]
        phone = self.check_phone(b, "phone", dial, u) if b.has("phone") else u["phone"]
        u.update(name=b.str("name") or u["name"], phone=phone, dial_code=dial)
        return 200, self.user_dto(u), "Profile updated."

    @route("POST", "v1/auth/change-password", auth="any")
    def change_password(self, b, u, args):
        current, new = b.password("current_password"), b.password("new_password", new=True)
        if not self.check_password(u, current):
            raise ApiError(200, "Current password is incorrect.")
        if current == new:
            raise ApiError(200, "The new password must differ from the current one.")
        self.set_password(u, new)
        return 200, {"tokens_revoked": True}, "Password changed. Sign in again on every device."

    @route("POST", "v1/auth/forgot-password", auth=None)
    def forgot_password(self, b, u, args):
        email = b.str("email", required=True).lower()
        if not EMAIL_RE.match(email):
            raise ApiError(400, "The email must be a valid email address.")
        u = self.user_by_email(email)
        data = {"otp_sent": False, "cooldown_seconds": OTP_COOLDOWN, "debug_otp": None}
        if u is not None:
            data = self.otp_payload(self.issue_otp("reset", u["id"], f"password-reset for {u['email']}"),
                                    "email", u["email"])
        data["user_message"] = f"If that account exists, a reset code was sent. {CONSOLE_NOTE}."
        return 200, data, data["user_message"]

    @route("POST", "v1/auth/reset-password", auth=None)
    def reset_password(self, b, u, args):
        email, new = b.str("email", required=True), b.password("new_password", new=True)
        u = self.user_by_email(email)
        if u is None:
            raise ApiError(422, BAD_CODE)
        self.consume_otp("reset", u["id"], b.data.get("otp"))
        self.set_password(u, new)
        if u["status"] == "pending_verification":
            u["status"] = "active"          # the code reached the mailbox, so the email is proven
        return 200, {"reset": True}, "Password reset. Sign in with your new password."

    @route("POST", "v1/auth/whatsapp/request-otp", auth=None)
    def whatsapp_request(self, b, u, args):
        u = self.phone_user(b)
        if u is None:
            raise ApiError(404, "No account uses this phone number.")
        where = f"{u['dial_code'] or ''} {u['phone']}".strip()
        data = self.otp_payload(self.issue_otp("whatsapp", u["id"], f"whatsapp for {where}"), "whatsapp", where)
        return 200, data, data["user_message"]

    @route("POST", "v1/auth/whatsapp/verify-otp", auth=None)
    def whatsapp_verify(self, b, u, args):
        u = self.phone_user(b)
        if u is None:
            raise ApiError(422, BAD_CODE)
        self.consume_otp("whatsapp", u["id"], b.data.get("otp"))
        if u["two_factor"]:
            return 200, {"user": None, "tokens": None, "requires_2fa": True, "challenge_token": None,
                         "requires_verification": False}, "This account uses authenticator 2FA."
        return 200, self.signed_in(u, b), "Signed in with WhatsApp."

    @route("POST", "v1/security/email/send-otp", auth="any")
    def email_send_otp(self, b, u, args):
        data = self.email_code(u, strict=True)
        return 200, data, data["user_message"]

    @route("POST", "v1/security/email/verify-otp", auth="any")
    def email_verify_otp(self, b, u, args):
        self.consume_otp("email", u["id"], b.data.get("otp"))
        u["status"] = "active"
        return 200, {"verified": True, "status": u["status"]}, "Email verified."

    # ---------------------------------------------------------------- proxies
    def owned(self, table, u, row_id, what):
        row = table.get(int(row_id))
        if row is None or row["owner"] != u["id"]:
            raise ApiError(404, f"{what} not found.")
        return row

    @staticmethod
    def country(b, key, current):
        value = (b.str(key, max_len=2) or "").upper() if key in b.data else current
        if value and not re.fullmatch(r"[A-Z]{2}", value):
            raise ApiError(422, f"The {key} must be a two-letter country code.")
        return value or None

    def save_proxy(self, u, proxy, b):
        """Creates (proxy None) or updates a proxy from the body; the stored row changes only if all is valid."""
        p = dict(proxy or {"id": None, "owner": u["id"], "label": None, "proxy_type": "http", "host": None,
                           "port": None, "username": None, "password": None, "expires_at": None})
        p["label"] = b.str("label", max_len=80) or b.str("name", max_len=80) or p["label"]  # either key
        p["country"] = self.country(b, "country", p.get("country"))
        if b.str("proxy_type"):
            p["proxy_type"] = PROXY_TYPES.get(b.str("proxy_type").lower())
            if p["proxy_type"] is None:
                raise ApiError(422, "The proxy type must be http, https or socks5.")
        if proxy is None or "host" in b.data:
            host = b.data.get("host")
            if not isinstance(host, str) or not host.strip() or re.search(r"\s", host.strip()):
                raise ApiError(422, "Enter a valid proxy host.")
            p["host"] = host.strip()
        if proxy is None or "port" in b.data:
            port = b.data.get("port")
            port = int(port) if isinstance(port, str) and port.strip().isdigit() else port
            if isinstance(port, bool) or not isinstance(port, int) or not 1 <= port <= 65535:
                raise ApiError(422, "The port must be between 1 and 65535.")
            p["port"] = port
        for key in ("username", "password"):
            if key in b.data:
                p[key] = b.str(key) or None     # "" clears the credential
        if p["id"] is None:
            p["id"], p["label"] = self.next_id("proxy"), p["label"] or f"{p['host']}:{p['port']}"
        self.proxies[p["id"]] = p
        return p

    def user_proxies(self, u):
        return sorted((p for p in self.proxies.values() if p["owner"] == u["id"]), key=lambda p: p["id"])

    @staticmethod
    def proxy_dto(p):
        return {"id": p["id"], "label": p["label"], "country": p["country"], "proxy_type": p["proxy_type"],
                "host": p["host"], "port": p["port"], "expires_at": iso(p["expires_at"])}

    @route("POST", "v1/proxies")
    def create_proxy(self, b, u, args):
        return 201, self.proxy_dto(self.save_proxy(u, None, b)), "Proxy saved."

    @route("PUT", r"v1/proxies/(\d+)")
    def update_proxy(self, b, u, args):
        return 200, self.proxy_dto(self.save_proxy(u, self.owned(self.proxies, u, args[0], "Proxy"), b)), \
            "Proxy updated."

    @route("GET", "v1/proxies")
    def list_proxies(self, b, u, args):
        return 200, {"proxies": [self.proxy_dto(p) for p in self.user_proxies(u)]}, None

    @route("GET", r"v1/proxies/(\d+)/credentials")
    def proxy_credentials(self, b, u, args):
        p = self.owned(self.proxies, u, args[0], "Proxy")
        return 200, {k: p[k] for k in ("id", "proxy_type", "host", "port", "username", "password")}, None

    # ---------------------------------------------------------------- workspaces
    @staticmethod
    def new_fingerprint(ws):
        seed = secrets.token_hex(16)
        rng = random.Random(seed)            # every value follows from the seed
        width, height, ratio = rng.choice(SCREENS)
        ff, t = rng.choice(FIREFOX), iso(now())
        return {"seed": seed, "fingerprint_name": f"Firefox {ff} / Windows / {seed[:6]}",
                "user_agent": f"Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:{ff}.0) Gecko/20100101 Firefox/{ff}.0",
                "fp_language": ws["language"], "fp_timezone": ws["timezone"],
                "canvas_noise": round(rng.uniform(0.0001, 0.01), 6), "webgl_noise": round(rng.uniform(0.0001, 0.01), 6),
                "audio_noise": round(rng.uniform(0.00001, 0.001), 7),
                "fp_screen_width": width, "fp_screen_height": height, "fp_device_pixel_ratio": ratio,
                "fp_hardware_concurrency": rng.choice([4, 8, 12, 16]), "fp_device_memory": rng.choice([4, 8]),
                "fp_created_at": ws.get("fp_created_at") or t, "fp_updated_at": t}

    def save_workspace(self, u, ws, b):
        """Creates (ws None) or updates a workspace; the stored row changes only if all is valid."""
        w = dict(ws or {"id": None, "owner": u["id"], "name": None, "proxy_id": None, "platform": None,
                        "has_dedicated_ip": False})
        if ws is None or "name" in b.data:
            w["name"] = b.str("name", required=True, max_len=80)
        w["country"] = self.country(b, "country", w.get("country")) or "US"
        guess = COUNTRY_LOCALE.get(w["country"], COUNTRY_LOCALE["US"])
        w["language"] = b.str("language", max_len=20) or w.get("language") or guess[0]
        w["timezone"] = b.str("timezone", max_len=64) or w.get("timezone") or guess[1]
        w["currency"] = (b.str("currency", max_len=3) or w.get("currency") or "USD").upper()
        w["platform"] = b.str("platform", max_len=40) if "platform" in b.data else w["platform"]
        if "proxy_id" in b.data:
            proxy_id = b.int("proxy_id") or None
            if w["has_dedicated_ip"] and proxy_id != w["proxy_id"]:
                raise ApiError(403, "This workspace uses a Dedicated Proxy assigned by the server.")
            w["proxy_id"] = proxy_id and self.owned(self.proxies, u, proxy_id, "Proxy")["id"]
        if ws is None:
            w.update(id=self.next_id("workspace"), fingerprint_profile_id=self.next_id("fingerprint"))
            w.update(self.new_fingerprint(w))
        else:       # the fingerprint's locale follows the workspace's
            w.update(fp_language=b.str("language") or w["fp_language"],
                     fp_timezone=b.str("timezone") or w["fp_timezone"])
        self.workspaces[w["id"]] = w
        return w

    def user_workspaces(self, u):
        return sorted((w for w in self.workspaces.values() if w["owner"] == u["id"]), key=lambda w: w["id"])

    def workspace_dto(self, ws):
        p = self.proxies.get(ws["proxy_id"] or 0)
        exp = p and p["expires_at"]
        days = None if exp is None else math.ceil((exp - now()) / 86400)
        state = None if exp is None else "expired" if exp <= now() else "expiring" if days <= EXPIRY_WARN_DAYS else "ok"
        dto = {k: v for k, v in ws.items() if k != "owner"}
        for key in ("dedicated_ip_id", "dedicated_public_ip", "dedicated_ip_country", "dedicated_ip_status",
                    "local_storage_path", "webrtc_mode", "browser_mode", "extra_json"):
            dto.setdefault(key, None)
        dto.update({
            "proxy_country": p and p["country"], "proxy_host": p and p["host"],
            "proxy_port": p and p["port"], "proxy_type": p and p["proxy_type"],
            "proxy_expires_at": iso(exp), "proxy_days_until_expiry": days,
            "proxy_expiry_source": "proxy" if state else None, "proxy_expiry_state": state,
            "proxy_expiry_message": None if state in (None, "ok") else f'Proxy "{p["label"]}" ' + (
                "has expired." if state == "expired" else f"expires in {plural(days, 'day')}."),
        })
        return dto

    @route("GET", "v1/workspaces")
    def list_workspaces(self, b, u, args):
        rows = [self.workspace_dto(w) for w in self.user_workspaces(u)]
        flagged = {w["proxy_id"]: w for w in rows if w["proxy_expiry_state"] in ("expiring", "expired")}
        expired = [w for w in flagged.values() if w["proxy_expiry_state"] == "expired"]
        message = None
        if flagged:
            names = ", ".join(f'{self.proxies[pid]["label"]} (' + ("expired" if w in expired else
                              f"in {plural(w['proxy_days_until_expiry'], 'day')}") + ")" for pid, w in flagged.items())
            message = f"Renew the proxies attached to your workspaces: {names}."
        return 200, {"workspaces": rows, "proxies_expiring_count": len(flagged) - len(expired),
                     "proxies_expired_count": len(expired), "proxy_renewal_message": message}, None

    @route("POST", "v1/workspaces")
    def create_workspace(self, b, u, args):
        used, limit = len(self.user_workspaces(u)), FREE_PLAN["workspace_limit"]
        if used >= limit:
            raise ApiError(403, f"Workspace limit reached ({used} / {limit} on {FREE_PLAN['name']}). "
                                "Upgrade your plan for more workspaces.", code="workspace_limit_reached")
        return 201, self.workspace_dto(self.save_workspace(u, None, b)), "Workspace created."

    @route("PUT", r"v1/workspaces/(\d+)")
    def update_workspace(self, b, u, args):
        ws = self.owned(self.workspaces, u, args[0], "Workspace")
        return 200, self.workspace_dto(self.save_workspace(u, ws, b)), "Workspace updated."

    @route("POST", r"v1/workspaces/(\d+)/fingerprint/regenerate")
    def regenerate_fingerprint(self, b, u, args):
        ws = self.owned(self.workspaces, u, args[0], "Workspace")
        ws.update(self.new_fingerprint(ws))
        return 200, self.workspace_dto(ws), "Fingerprint regenerated."

    @route("GET", r"v1/dedicated-ip/workspaces/(\d+)/network")
    def dedicated_network(self, b, u, args):
        ws = self.owned(self.workspaces, u, args[0], "Workspace")
        managed = ws["has_dedicated_ip"]
        assignment = {"managed_ip_id": ws.get("dedicated_ip_id"), "public_ip": ws.get("dedicated_public_ip"),
                      "country": ws.get("dedicated_ip_country"), "proxy_id": ws["proxy_id"]}
        return 200, {"workspace_id": ws["id"], "has_managed_ip": managed, "fail_closed": managed,
                     "fail_closed_message": "Traffic stops if the Dedicated Proxy is unreachable." if managed else None,
                     "assignment": assignment if managed else None}, None

    # ---------------------------------------------------------------- billing (always unpaid) and bookmarks
    @route("GET", "v1/billing/status", auth="any")
    def billing_status(self, b, u, args):
        used, limit = len(self.user_workspaces(u)), FREE_PLAN["workspace_limit"]
        return 200, {
            "account_status": u["status"], "plan": dict(FREE_PLAN), "limits": dict(FREE_LIMITS),
            "usage": {"workspaces": used, "proxies": len(self.user_proxies(u)), "backups": 0, "backup_bytes": 0},
            "subscription_active": False, "subscription_expired": False, "days_until_renewal": None,
            "renewal_date": None, "seats": 1, "data_preserved_on_expiry": True, "expiry_date": None,
            "workspaces_used": used, "workspaces_remaining": max(0, limit - used),
            "payments_ready": False, "payment_methods_available": 0,
            "message": "No active subscription: Free plan. Payments are not available on the stand-in server."}, None

    @route("GET", "v1/quick-bookmarks")
    def quick_bookmarks(self, b, u, args):
        slots = sorted(self.bookmarks.get(u["id"], []), key=lambda s: s.get("slot", 0))
        return 200, {"slots": slots, "defaults": DEFAULT_BOOKMARKS}, None

    # ---------------------------------------------------------------- workspace session
    def session_row(self, u, ws_id):
        ws = self.owned(self.workspaces, u, ws_id, "Workspace")
        return self.sessions.setdefault(ws["id"], {"generation": 0, "lease": None, "cur": None, "prev": None})

    @staticmethod
    def device(value):
        if not isinstance(value, str) or not value.strip():
            raise ApiError(400, "The device_uuid field is required.")
        return value.strip()

    @staticmethod
    def held_lease(s, dev, generation):
        """The lease, if this device holds it for this generation (a takeover bumps the generation)."""
        lease = s["lease"]
        if lease is None or lease["device"] != dev or lease["generation"] != generation:
            raise ApiError(409, "This device does not hold the session lease for that generation.",
                           code="session_lease_not_held", generation=s["generation"])
        return lease

    @route("POST", r"v1/workspaces/(\d+)/session/lease")
    def session_lease(self, b, u, args):
        s, dev = self.session_row(u, args[0]), self.device(b.data.get("device_uuid"))
        lease = s["lease"]
        other = lease is not None and lease["device"] != dev and lease["expires"] > now()
        hint = None
        if other:
            hint = f"{self.devices.get((u['id'], lease['device']), 'another device')} (…{lease['device'][-4:]})"
            if not b.bool("take_over"):
                raise ApiError(409, "Session is open on another device", code="session_lease_held", held_by_hint=hint)
        s["generation"] += 1
        s["lease"] = {"device": dev, "generation": s["generation"], "expires": now() + LEASE_TTL}
        return 200, {"generation": s["generation"], "has_blob": s["cur"] is not None, "took_over": other,
                     "held": True, "held_by_hint": hint}, None

    @route("GET", r"v1/workspaces/(\d+)/session")
    def session_show(self, b, u, args):
        s = self.session_row(u, args[0])
        self.device((b.query.get("device_uuid") or [""])[0])
        prefer = (b.query.get("prefer_previous") or ["0"])[0].lower() in ("1", "true")
        blob = s["prev"] if prefer and s["prev"] else s["cur"]
        return 200, {"generation": blob["generation"] if blob else s["generation"],
                     "has_blob": s["cur"] is not None, "has_prev_blob": s["prev"] is not None,
                     "is_previous": blob is not None and blob is s["prev"],
                     "checksum": blob and blob["checksum"], "payload": blob and blob["payload"],
                     "prev_generation": s["prev"]["generation"] if s["prev"] else None}, None

    @route("PUT", r"v1/workspaces/(\d+)/session")
    def session_put(self, b, u, args):
        s, dev = self.session_row(u, args[0]), self.device(b.data.get("device_uuid"))
        lease = self.held_lease(s, dev, b.int("generation", required=True))
        payload = b.data.get("payload")
        if not isinstance(payload, str):
            raise ApiError(400, "The payload field must be a string.")
        if len(payload.encode("utf-8")) > MAX_PAYLOAD:
            raise ApiError(413, f"The session payload exceeds {MAX_PAYLOAD} bytes.", code="payload_too_large")
        if not hmac.compare_digest((b.str("checksum", required=True, max_len=64)).lower(), sha256_hex(payload)):
            raise ApiError(422, "The checksum is not the sha256 hex of the payload.", code="checksum_mismatch")
        stored = payload
        if b.bool("cookies_omitted") and s["cur"] is not None:
            # The device could not export its cookies: keep the stored blob's cookies in the new one.
            try:
                new, old = json.loads(payload), json.loads(s["cur"]["payload"])
                if not isinstance(new, dict) or not isinstance(old.get("cookies"), list):
                    raise ValueError
            except (ValueError, AttributeError):
                raise ApiError(422, "Cookies were omitted and the stored cookies could not be kept.",
                               code="cookies_keep_failed")
            stored = json.dumps(dict(new, cookies=old["cookies"]), ensure_ascii=False, separators=(",", ":"))
        s["prev"], s["cur"] = s["cur"], {"generation": lease["generation"], "payload": stored,
                                         "checksum": sha256_hex(stored), "bytes": len(stored.encode("utf-8"))}
        lease["expires"] = now() + LEASE_TTL
        return 200, {k: s["cur"][k] for k in ("generation", "checksum", "bytes")}, None

    @route("POST", r"v1/workspaces/(\d+)/session/release")
    def session_release(self, b, u, args):
        s, dev = self.session_row(u, args[0]), self.device(b.data.get("device_uuid"))
        self.held_lease(s, dev, b.int("generation", required=True))
        s["lease"] = None
        return 200, {"released": True}, None

    # ---------------------------------------------------------------- dispatch
    def dispatch(self, method, path, query, headers, raw):
        matched = [(m, rx.match(path), fn, auth) for m, rx, fn, auth in ROUTES if rx.match(path)]
        hit = next((r for r in matched if r[0] == method), None)
        if hit is None:
            raise ApiError(405, f"Method {method} is not allowed here.") if matched else ApiError(404, "Not found.")
        _, match, fn, auth = hit
        try:
            data = json.loads(raw.decode("utf-8")) if raw.strip() else {}
        except ValueError:
            raise ApiError(400, "The request body is not valid JSON.")
        if not isinstance(data, dict):
            raise ApiError(400, "The request body must be a JSON object.")
        with self.lock:
            user = self.authenticate(headers.get("Authorization")) if auth else None
            if auth == "verified" and user["status"] == "pending_verification":
                raise ApiError(403, "Verify your email address to continue.", code="verification_required")
            status, payload, message = fn(self, Body(data, query), user, match.groups())
        return status, {"success": True, "message": message, "error": None, "data": payload}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StandInApi/1.0"
    api = None

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        if url.path == "/ip" and self.command == "GET":      # what-is-my-ip: the TCP peer
            return self.send(200, "text/plain; charset=utf-8", self.client_address[0].encode())
        if url.path == "/desktop-version.json" and self.command == "GET":
            try:                                                        # read from disk on each request
                with open(os.path.join(HERE, "desktop-version.json"), "rb") as f:
                    return self.send(200, "application/json; charset=utf-8", f.read())
            except OSError:
                return self.send(404, "application/json", b'{"error":"desktop-version.json is missing"}')
        try:
            status, envelope = self.api.dispatch(self.command, url.path, parse_qs(url.query), self.headers, raw)
        except ApiError as e:
            status, envelope = e.status, {"success": False, "message": None, "error": e.error, "data": None, **e.extra}
        except Exception as e:  # a bug in the stand-in: answer 500 rather than drop the connection
            status, envelope = 500, {"success": False, "message": None, "error": f"Internal error: {e}", "data": None}
            print(f"ERROR {self.command} {url.path}: {e!r}", file=sys.stderr, flush=True)
        self.send(status, "application/json; charset=utf-8", json.dumps(envelope, ensure_ascii=False).encode("utf-8"))

    do_GET = do_POST = do_PUT = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write(f"{datetime.now():%H:%M:%S} {self.client_address[0]} {fmt % args}\n")
        sys.stderr.flush()


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the vendor's API, for running the app on this machine.")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=0, help="0 picks a free port")
    ap.add_argument("--seed", help="JSON seed file, e.g. stubs/seed.json")
    ap.add_argument("--port-file", help="write the bound port number here")
    args = ap.parse_args()
    api = Api()
    if args.seed:
        api.load_seed(args.seed)
    Handler.api = api
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    port = server.server_address[1]
    if args.port_file:
        with open(args.port_file, "w", encoding="utf-8") as f:
            f.write(f"{port}\n")
    print(f"STUB_API listening on http://{args.host}:{port}/api", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
