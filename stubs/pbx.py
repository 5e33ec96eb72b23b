#!/usr/bin/env python3
"""Stand-in IAX2 PBX (RFC 5456) for WebPhone's runs and tests: not a real PBX.

It listens on UDP 4569 at the given address, authenticates with MD5 the accounts given as
--user NAME:PASSWORD, registers and unregisters them, and answers calls to the extensions given as
--extension N: AUTHREQ, ACCEPT, RINGING, ANSWER, then it echoes the audio that it receives. A DTMF '#'
makes it hang up. It prints one line for each frame that it receives and sends.
Started inside its test host by stubs/pbx.sh.
"""
import argparse
import hashlib
import random
import socket
import struct
import time

DTMF, VOICE, CONTROL, IAX = 1, 2, 4, 6
NAMES = {1: 'NEW', 2: 'PING', 3: 'PONG', 4: 'ACK', 5: 'HANGUP', 6: 'REJECT', 7: 'ACCEPT',
         8: 'AUTHREQ', 9: 'AUTHREP', 10: 'INVAL', 11: 'LAGRQ', 12: 'LAGRP', 13: 'REGREQ',
         14: 'REGAUTH', 15: 'REGACK', 16: 'REGREJ', 17: 'REGREL', 18: 'VNAK', 30: 'POKE',
         33: 'UNSUPPORT'}
CALLED_NUMBER, USERNAME, CAPABILITY, FORMAT, AUTHMETHODS, CHALLENGE, MD5_RESULT, REFRESH, \
    CAUSE, CAUSECODE = 1, 6, 8, 9, 14, 15, 16, 19, 22, 42
CAUSES = {1: 'Unassigned/unallocated number', 16: 'Normal call clearing', 21: 'Call rejected',
          29: 'Facility rejected'}
NO_SEQNO = (4, 10, 18, 23, 24)  # ACK, INVAL, VNAK, TXCNT, TXACC: no sequence number of their own
MD5 = b'\x00\x02'
ULAW = 4


def elements(payload):
    found, i = {}, 0
    while i + 2 <= len(payload):
        found.setdefault(payload[i], payload[i + 2:i + 2 + payload[i + 1]])
        i += 2 + payload[i + 1]
    return found


def element(kind, data):
    data = data.encode() if isinstance(data, str) else data
    return bytes((kind, len(data))) + data


def cause(code):
    return element(CAUSE, CAUSES[code]) + element(CAUSECODE, bytes((code,)))


def describe(data):
    if not data[0] & 0x80:
        return 'MINI src=%d ts=%d %d bytes' % (struct.unpack('!HH', data[:4]) + (len(data) - 4,))
    src, dst, ts, oseq, iseq, kind, sub = struct.unpack('!HHIBBBB', data[:12])
    sub = 1 << (sub & 0x7F) if sub & 0x80 else sub
    name = {IAX: NAMES.get(sub, 'IAX %d' % sub), VOICE: 'VOICE format=%d' % sub,
            DTMF: 'DTMF %r' % chr(sub), CONTROL: {3: 'RINGING', 4: 'ANSWER'}.get(sub, 'CONTROL %d' % sub)}
    return '%s src=%d dst=%d%s ts=%d o=%d i=%d' % (name.get(kind, 'TYPE %d' % kind), src & 0x7FFF,
                                                  dst & 0x7FFF, ' R' if dst & 0x8000 else '', ts, oseq, iseq)


class Call:
    def __init__(self, pbx, addr, peer_no, no):
        self.pbx, self.addr, self.peer_no, self.no = pbx, addr, peer_no, no
        self.oseq = self.iseq = self.last_ts = 0
        self.start = time.monotonic()
        self.user = self.number = self.challenge = None
        self.offered = self.format = 0
        self.up = self.voice_sent = self.ended = False

    def timestamp(self):
        self.last_ts = max(int((time.monotonic() - self.start) * 1000), self.last_ts + 1)
        return self.last_ts

    def send(self, kind, sub, payload=b'', ts=None):
        ts = self.timestamp() if ts is None else ts
        coded = sub if sub < 0x80 else 0x80 | (sub.bit_length() - 1)
        self.pbx.send(self.addr, struct.pack('!HHIBBBB', 0x8000 | self.no, self.peer_no, ts,
                                             self.oseq, self.iseq, kind, coded) + payload)
        if not (kind == IAX and sub in NO_SEQNO):
            self.oseq = (self.oseq + 1) % 256

    def end(self, kind, sub, payload):
        self.send(kind, sub, payload)
        self.up, self.ended = False, True

    def challenge_with(self, sub):
        self.challenge = str(random.randint(100000000, 999999999))
        self.send(IAX, sub, element(USERNAME, self.user or '') + element(AUTHMETHODS, MD5)
                  + element(CHALLENGE, self.challenge))

    def authentic(self, result):
        password = self.pbx.users.get(self.user)
        return None not in (password, self.challenge, result) and \
            result.decode() == hashlib.md5((self.challenge + password).encode()).hexdigest()

    def echo(self, audio):
        if self.voice_sent:
            self.pbx.send(self.addr, struct.pack('!HH', self.no, self.timestamp() & 0xFFFF) + audio)
        else:
            self.voice_sent = True
            self.send(VOICE, self.format, audio)


class Pbx:
    def __init__(self, address, users, extensions):
        self.users, self.extensions = users, extensions
        self.calls, self.next_no = {}, 0
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind((address, 4569))

    def send(self, addr, data):
        print('-> %s %s' % (addr[0], describe(data)), flush=True)
        self.sock.sendto(data, addr)

    def serve(self):
        print('listening on %s:%d' % self.sock.getsockname(), flush=True)
        while True:
            data, addr = self.sock.recvfrom(4096)
            full = data[0] & 0x80
            if len(data) >= (12 if full else 4) and (full or data[:2] != b'\0\0'):  # no meta frames
                print('<- %s %s' % (addr[0], describe(data)), flush=True)
                self.receive(data, addr)

    def receive(self, data, addr):
        src = struct.unpack('!H', data[:2])[0] & 0x7FFF
        call = self.calls.get((addr, src))
        if not data[0] & 0x80:
            if call and call.up:
                call.echo(data[4:])
            return
        dst, ts, oseq, kind, sub = struct.unpack('!HIBxBB', data[2:12])
        sub = 1 << (sub & 0x7F) if sub & 0x80 else sub
        if dst == 0:  # a new call (not a copy of its first frame, which has the R bit)
            self.next_no += 1
            call = self.calls[(addr, src)] = Call(self, addr, src, self.next_no)
        elif call is None:
            return
        if kind == IAX and sub in NO_SEQNO:
            if sub == 10 or (sub == 4 and call.ended):
                del self.calls[(addr, src)]
            return
        if oseq != call.iseq:
            # ahead of the next expected: some frame was lost; behind: a copy, acknowledged again
            if (oseq - call.iseq) % 256 < 128:
                call.send(IAX, 18)
            else:
                call.send(IAX, 4, ts=ts)
            return
        call.iseq = (call.iseq + 1) % 256
        ies = elements(data[12:]) if kind == IAX else {}
        if kind == IAX and sub in (13, 17):  # REGREQ, REGREL
            call.user = ies.get(USERNAME, b'').decode()
            if MD5_RESULT not in ies:
                call.challenge_with(14)
            elif call.authentic(ies[MD5_RESULT]):
                call.end(IAX, 15, element(USERNAME, call.user)
                         + element(REFRESH, ies.get(REFRESH, struct.pack('!H', 60))))
            else:
                call.end(IAX, 16, cause(29))
        elif kind == IAX and sub == 1:  # NEW
            call.user = ies.get(USERNAME, b'').decode()
            call.number = ies.get(CALLED_NUMBER, b'').decode()
            call.offered = struct.unpack('!I', ies.get(FORMAT, bytes(4)))[0]
            call.offered |= struct.unpack('!I', ies.get(CAPABILITY, bytes(4)))[0]
            call.challenge_with(8)
        elif kind == IAX and sub == 9:  # AUTHREP
            if not call.authentic(ies.get(MD5_RESULT)):
                call.end(IAX, 6, cause(21))
            elif call.number not in self.extensions:
                call.end(IAX, 6, cause(1))
            else:
                call.format = ULAW if call.offered & ULAW else call.offered & -call.offered
                call.send(IAX, 7, element(FORMAT, struct.pack('!I', call.format)))
                call.send(CONTROL, 3)
                call.send(CONTROL, 4)
                call.up = True
        elif kind == IAX and sub in (2, 30):  # PING, POKE
            call.send(IAX, 3, ts=ts)
        elif kind == IAX and sub == 11:  # LAGRQ
            call.send(IAX, 12, ts=ts)
        else:
            call.send(IAX, 4, ts=ts)
            if kind == IAX and sub == 5:  # HANGUP
                del self.calls[(addr, src)]
            elif kind == VOICE and call.up:
                call.echo(data[12:])
            elif kind == DTMF and chr(sub) == '#':
                call.end(IAX, 5, cause(16))


def main():
    parser = argparse.ArgumentParser(description='Stand-in IAX2 PBX')
    parser.add_argument('address', help='address to listen on, UDP port 4569')
    parser.add_argument('--user', action='append', default=[], help='account NAME:PASSWORD')
    parser.add_argument('--extension', action='append', default=[], help='an extension that answers')
    args = parser.parse_args()
    users = dict(user.split(':', 1) for user in args.user)
    Pbx(args.address, users, set(args.extension)).serve()


if __name__ == '__main__':
    main()
