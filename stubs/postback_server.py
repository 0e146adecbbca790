#!/usr/bin/env python3
"""Stand-in for the web server that receives the postbacks of a running workflow: it prints
the body of each POST and answers 200. Usage: python3 stubs/postback_server.py [port]"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        print(body.decode('utf-8'), flush=True)
        self.send_response(200)
        self.end_headers()

    def log_message(self, *args):
        pass


HTTPServer(('localhost', int(sys.argv[1]) if len(sys.argv) > 1 else 8099), Handler).serve_forever()
