#!/usr/bin/env python3
"""STAND-IN for the telemetry ingest endpoint, a server that can't be had here.

    python3 stubs/ingest_stand_in.py PORT [STORE]

Listens on 127.0.0.1:PORT. POST /functions/v1/scarab-ingest with an apikey header: reads the body
as a JSON array, prints each entry, appends it as one line to STORE (ingest.jsonl) and answers 201.
Without the apikey it answers 401, on another path 404, and 400 on a body that is no JSON array.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

INGEST_PATH = "/functions/v1/scarab-ingest"
STORE = sys.argv[2] if len(sys.argv) > 2 else "ingest.jsonl"


class Ingest(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != INGEST_PATH:
            return self.answer(404, {"error": "not found"})
        if not self.headers.get("apikey"):
            return self.answer(401, {"error": "missing apikey"})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            entries = json.loads(body)
        except ValueError as e:
            return self.answer(400, {"error": str(e)})
        if not isinstance(entries, list):
            return self.answer(400, {"error": "body is not a JSON array"})
        with open(STORE, "a", encoding="utf-8") as store:
            for entry in entries:
                print(json.dumps(entry, indent=2), flush=True)
                store.write(json.dumps(entry) + "\n")
        self.answer(201, {"stored": len(entries)})

    def answer(self, code, payload):
        data = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Ingest).serve_forever()
