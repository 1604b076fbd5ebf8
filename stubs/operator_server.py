#!/usr/bin/env python3
"""Stand-in for the company's Strapi server, for trying and testing the operator app here.

It is not the real server: one file, Python 3 standard library only, state kept in memory
until it stops. It serves the operator API the app calls (devices, statuses, contacts, login
and invitation SMS, SMS reports) and two admin calls that take the place of the real
server's admin panel:
  POST /admin/activate            activates every registered device
  POST /admin/block {"phone"}     blocks a number
Start: python3 stubs/operator_server.py --port N   (0 picks a free port; the first line
printed is the port). It listens on 127.0.0.1 only.
"""
import argparse
import json
import re
import secrets
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STATES = {"sending", "sent", "delivered", "failed", "undelivered"}
CHANNELS = {
    "site": "Заказы принимаем на сайте: https://culinary-house.example/store",
    "telegram": "Наш канал в Telegram: @culinary_house_example",
    "whatsapp": "Пишите нам в WhatsApp на этот номер.",
    "vk": "Наша группа ВКонтакте: vk.com/culinary_house_example",
}
BEARER = re.compile(r"^([0-9a-f-]{36})\.([0-9a-f]{32})$")


class Failure(Exception):
    def __init__(self, status, name, message):
        super().__init__(message)
        self.status, self.name, self.message = status, name, message


class Store:
    """Everything the server knows; one lock keeps each call whole."""

    def __init__(self):
        self.lock = threading.Lock()
        self.devices = {}    # id -> {"secret", "name", "active"}
        self.contacts = {}   # lookup -> the uploaded contact
        self.imported = set()
        self.blocked = set()
        self.attempts = {}   # attempt -> {"phone", "state", "startedAt", "channel"}
        self.logins = {}     # phone -> latest login attempt id
        self.invites = {}    # phone -> {channel: latest attempt id}

    def device(self, bearer, creating=False):
        found = BEARER.match(bearer or "")
        if not found:
            raise Failure(401, "UnauthorizedError", "Неверный токен устройства.")
        device_id, secret = found.groups()
        device = self.devices.get(device_id)
        if device is None and creating:
            device = self.devices[device_id] = {"secret": secret, "name": "", "active": False}
        if device is None or not secrets.compare_digest(device["secret"], secret):
            raise Failure(401, "UnauthorizedError", "Устройство не зарегистрировано.")
        if not creating and not device["active"]:
            raise Failure(403, "ForbiddenError",
                          "Устройство ожидает активации администратором.")
        return device

    def status(self, attempt):
        item = self.attempts[attempt]
        return {"attempt": attempt, "state": item["state"], "startedAt": item["startedAt"]}

    def attempt(self, phone, channel=None):
        attempt = uuid.uuid4().hex
        self.attempts[attempt] = {"phone": phone, "state": "sending", "channel": channel,
                                  "startedAt": int(time.time() * 1000)}
        return attempt

    def uploaded(self, phone):
        if phone not in self.imported:
            raise Failure(404, "NotFoundError", "Номер не выгружен на сервер.")
        if phone in self.blocked:
            raise Failure(409, "ConflictError", "Доступ для этого номера отключён.")

    def handle(self, method, path, bearer, body):
        if (method, path) == ("POST", "/admin/activate"):
            for device in self.devices.values():
                device["active"] = True
            return {"activated": len(self.devices)}
        if (method, path) == ("POST", "/admin/block"):
            self.blocked.add(text(body, "phone"))
            return {}
        if (method, path) == ("POST", "/api/operator/devices/register"):
            device = self.device(bearer, creating=True)
            device["name"] = body.get("name") if isinstance(body.get("name"), str) else ""
            return {"active": device["active"]}
        self.device(bearer)
        if (method, path) == ("GET", "/api/operator/statuses"):
            return {
                "imported": sorted(self.imported),
                "blocked": sorted(self.blocked),
                "sms": {phone: self.status(a) for phone, a in self.logins.items()},
                "invites": {phone: {key: self.status(a) for key, a in channels.items()}
                            for phone, channels in self.invites.items()},
            }
        if (method, path) == ("POST", "/api/operator/contacts"):
            phones = body.get("phones")
            if not isinstance(phones, list) or not phones or not all(
                    isinstance(phone, str) and phone for phone in phones):
                raise Failure(400, "ValidationError", "У контакта нет телефонов.")
            contact = {key: text(body, key, required=False) for key in
                       ("lookup", "name", "firstName", "lastName", "company", "address")}
            created = not any(phone in self.imported for phone in phones)
            self.contacts[contact["lookup"]] = dict(contact, phones=phones)
            self.imported.update(phones)
            return {"created": created}
        if (method, path) == ("POST", "/api/operator/sms/login"):
            phone = text(body, "phone")
            self.uploaded(phone)
            attempt = self.attempt(phone)
            self.logins[phone] = attempt
            return {"attempt": attempt, "password": "".join(secrets.choice("0123456789")
                                                            for _ in range(8))}
        if (method, path) == ("POST", "/api/operator/sms/invite"):
            phone, channel = text(body, "phone"), text(body, "channel")
            if channel not in CHANNELS:
                raise Failure(400, "ValidationError", "Неизвестный канал приглашения.")
            self.uploaded(phone)
            previous = self.invites.get(phone, {}).get(channel)
            if previous and self.attempts[previous]["state"] != "failed":
                raise Failure(409, "ConflictError", "Приглашение по этому каналу уже отправлено.")
            attempt = self.attempt(phone, channel)
            self.invites.setdefault(phone, {})[channel] = attempt
            return {"attempt": attempt,
                    "text": "Кулинарный дом «Семейный стол» приглашает к сотрудничеству. "
                            + CHANNELS[channel]}
        if (method, path) == ("POST", "/api/operator/sms/report"):
            phone, attempt, state = text(body, "phone"), text(body, "attempt"), text(body, "state")
            if state not in STATES:
                raise Failure(400, "ValidationError", "Неизвестное состояние СМС.")
            item = self.attempts.get(attempt)
            if item is None or item["phone"] != phone:
                raise Failure(404, "NotFoundError", "Попытка отправки не найдена.")
            item["state"] = state
            return {}
        raise Failure(404, "NotFoundError", "Нет такого адреса.")


def text(body, key, required=True):
    value = body.get(key, "")
    if not isinstance(value, str) or required and not value:
        raise Failure(400, "ValidationError", f"Поле {key} заполнено неверно.")
    return value


class Handler(BaseHTTPRequestHandler):
    store = None

    def answer(self, method):
        try:
            length = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(length).decode("utf-8")) if length else {}
            except ValueError:
                body = None
            if not isinstance(body, dict):
                raise Failure(400, "ValidationError", "Тело запроса не JSON-объект.")
            authorization = self.headers.get("Authorization", "")
            bearer = authorization[7:] if authorization.startswith("Bearer ") else ""
            with self.store.lock:
                status, result = 200, self.store.handle(method, self.path, bearer, body)
        except Failure as failure:
            status, result = failure.status, {"data": None, "error": {
                "status": failure.status, "name": failure.name, "message": failure.message}}
        data = json.dumps(result, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the operator server.")
    parser.add_argument("--port", type=int, default=1337)
    port = parser.parse_args().port
    Handler.store = Store()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
