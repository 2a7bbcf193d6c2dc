#!/usr/bin/env python3
"""Stand-in for the company's server, to run the app here (not the real server).

Serves the two calls of api.APIService, getServiceList and getEmployeeServiceList, from
services.json beside it, on http://localhost:8080/ (the app's default base URL), and prints
each request that it answers.
"""
import json
import os
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "services.json")
FIELDS = ("service_id", "customer_name", "complaint_status", "service_pending_approved")


def kept_by_filter(service, filter_type):
    closed = service["complaint_status"] == "Complaint Closed"
    if filter_type.lower() == "pending":
        return service["service_pending_approved"] == "0" or (
            service["service_pending_approved"] == "1" and not closed)
    if filter_type.lower() == "completed":
        return closed
    return True


def find(path, query):
    with open(DATA) as f:
        services = json.load(f)
    if path == "/getEmployeeServiceList":
        return [s for s in services if s["user_id"] == query.get("user_id")]
    if path != "/getServiceList":
        return None
    services = [s for s in services if s["created"] == query.get("created")]
    role = query.get("role", "")
    if role == "sub_admin":
        services = [s for s in services if s["admin_id"] == query.get("admin_id")]
    elif role != "admin":
        services = [s for s in services if s["user_id"] == query.get("id")]
    return [s for s in services if kept_by_filter(s, query.get("filter_type", ""))]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        found = find(url.path, dict(parse_qsl(url.query, keep_blank_values=True)))
        body = json.dumps([{k: s[k] for k in FIELDS} for s in found or []]).encode()
        self.send_response(200 if found is not None else 404)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        print(f"{self.path} -> {'not found' if found is None else f'{len(found)} services'}", flush=True)

    def log_message(self, format, *args):
        pass


HTTPServer(("localhost", 8080), Handler).serve_forever()
