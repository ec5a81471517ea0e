#!/usr/bin/env python3
# Stand-in HTTP proxy for the seeded "Google" workspace: forwards plain requests and CONNECT tunnels,
# binding every outgoing connection to --source (default 127.0.0.2) so upstream sees that address.
# Usage: python3 stubs/proxy.py [--port 18888] [--listen 127.0.0.1] [--source 127.0.0.2]
import argparse, select, socket, socketserver, sys
from urllib.parse import urlsplit

SOURCE = "127.0.0.2"
HOP_HEADERS = {"proxy-connection", "proxy-authorization", "connection", "keep-alive"}


class Handler(socketserver.StreamRequestHandler):
    rbufsize = 0  # unbuffered reads: nothing past the header is held back from the raw relay
    def reply(self, code, text):
        body = ("%d %s\n" % (code, text)).encode()
        self.wfile.write(b"HTTP/1.1 %d %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n%s"
                         % (code, text.encode(), len(body), body))

    def handle(self):
        line = self.rfile.readline(65537).decode("latin-1").strip()
        parts = line.split()
        if len(parts) != 3:
            return
        method, target, version = parts
        headers = []
        while True:
            h = self.rfile.readline(65537).decode("latin-1")
            if h in ("\r\n", "\n", ""):
                break
            headers.append(h.rstrip("\r\n"))
        try:
            if method.upper() == "CONNECT":
                host, _, port = target.rpartition(":")
                upstream = socket.create_connection((host.strip("[]"), int(port)), timeout=15,
                                                    source_address=(SOURCE, 0))
                self.wfile.write(b"HTTP/1.1 200 Connection Established\r\n\r\n")
                self.wfile.flush()
            else:
                u = urlsplit(target)
                if u.scheme != "http" or not u.hostname:
                    return self.reply(400, "Bad Request (absolute http URI expected)")
                upstream = socket.create_connection((u.hostname, u.port or 80), timeout=15,
                                                    source_address=(SOURCE, 0))
                path = (u.path or "/") + ("?" + u.query if u.query else "")
                out = ["%s %s %s" % (method, path, version)]
                out += [h for h in headers if h.split(":", 1)[0].strip().lower() not in HOP_HEADERS]
                out.append("Connection: close")
                upstream.sendall(("\r\n".join(out) + "\r\n\r\n").encode("latin-1"))
        except (OSError, ValueError) as e:
            return self.reply(502, "Bad Gateway (%s)" % e.__class__.__name__)
        self.pipe(self.connection, upstream)

    @staticmethod
    def pipe(a, b):
        a.settimeout(None)
        b.settimeout(None)
        socks = [a, b]
        try:
            while socks:
                ready, _, _ = select.select(socks, [], [], 300)
                if not ready:
                    break
                for s in ready:
                    data = s.recv(65536)
                    other = b if s is a else a
                    if not data:
                        socks.remove(s)
                        try:
                            other.shutdown(socket.SHUT_WR)
                        except OSError:
                            pass
                        continue
                    other.sendall(data)
        except OSError:
            pass
        finally:
            b.close()


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    global SOURCE
    ap = argparse.ArgumentParser(description="Stand-in HTTP proxy bound to a source address")
    ap.add_argument("--port", type=int, default=18888)
    ap.add_argument("--listen", default="127.0.0.1")
    ap.add_argument("--source", default="127.0.0.2")
    args = ap.parse_args()
    SOURCE = args.source
    with Server((args.listen, args.port), Handler) as srv:
        print("proxy on %s:%d, outgoing from %s" % (args.listen, args.port, SOURCE), file=sys.stderr, flush=True)
        try:
            srv.serve_forever()
        except KeyboardInterrupt:
            pass


if __name__ == "__main__":
    main()
