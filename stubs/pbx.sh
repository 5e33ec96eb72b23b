#!/usr/bin/env bash
# The stand-in PBX's test host: a network namespace, webphone-pbx, joined to this machine by a veth
# pair (this side 10.45.69.1/30, the PBX 10.45.69.2/30), where stubs/pbx.py answers on UDP 4569 with
# the accounts webphone and 6500 (password CHANGE_ME) and extension 6400. Its frames go to
# /tmp/webphone-pbx.log. As root:
#   stubs/pbx.sh start | stop | run COMMAND...   (run: start, COMMAND, stop; exits as COMMAND does)
set -u
NS=webphone-pbx
LOG=/tmp/webphone-pbx.log

stop() {
  ip netns pids $NS 2>/dev/null | xargs -r kill
  while [ -n "$(ip netns pids $NS 2>/dev/null)" ]; do sleep 0.1; done
}

start() {
  if ! ip netns list | grep -qw $NS; then
    ip netns add $NS
    ip link add wpbx0 type veth peer name wpbx1 netns $NS
    ip addr add 10.45.69.1/30 dev wpbx0
    ip link set wpbx0 up
    ip -n $NS addr add 10.45.69.2/30 dev wpbx1
    ip -n $NS link set wpbx1 up
  fi
  stop
  rm -f $LOG
  ip netns exec $NS python3 "$(dirname "$0")/pbx.py" 10.45.69.2 --user webphone:CHANGE_ME --user 6500:CHANGE_ME \
    --extension 6400 > $LOG 2>&1 &
  for _ in $(seq 50); do grep -qs listening $LOG && return 0; sleep 0.1; done
  cat $LOG; return 1
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  run) shift; start || exit 1; trap stop EXIT; trap 'exit 130' INT TERM; "$@" ;;
  *) sed -n '2,7p' "$0"; exit 2 ;;
esac
