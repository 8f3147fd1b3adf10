#!/usr/bin/env bash
# Runs every test: starts a throwaway Samba server (SMB1, 127.0.0.1 only) with a guest share and a
# share that needs a login, runs the Maven tests against it with SMB_ROOT set to its folder, stops it.
set -euo pipefail
cd "$(dirname "$0")/../../.."
if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then echo "127.0.0.1:445 is taken" >&2; exit 1; fi
T=$(mktemp -d /tmp/castie-smb.XXXXXX)
mkdir -p $T/private $T/lock $T/state $T/cache $T/pid $T/ncalrpc $T/log $T/guest $T/login
head -c 300000 /dev/urandom > $T/guest/movie.mp4
head -c 5000 /dev/urandom > $T/login/song.mp3
truncate -s $((2**31 + 2**20)) $T/guest/big.mkv
chmod a+rx $T && chmod -R a+rX $T/guest $T/login
cat > $T/smb.conf <<EOF
[global]
  private dir = $T/private
  lock directory = $T/lock
  state directory = $T/state
  cache directory = $T/cache
  pid directory = $T/pid
  ncalrpc dir = $T/ncalrpc
  log file = $T/log/smbd.log
  interfaces = 127.0.0.1
  bind interfaces only = yes
  disable netbios = yes
  server min protocol = NT1
  map to guest = Bad User
  load printers = no
  disable spoolss = yes
[guest]
  path = $T/guest
  guest ok = yes
  read only = yes
[login]
  path = $T/login
  valid users = castietest
  read only = yes
EOF
id castietest >/dev/null 2>&1 || useradd -M castietest
printf 'castie-pass\ncastie-pass\n' | smbpasswd -c $T/smb.conf -a -s castietest >/dev/null
smbd --foreground -s $T/smb.conf -l $T/log </dev/null &
SMBD=$!
trap 'kill $SMBD; wait $SMBD || true; rm -rf $T' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && break; sleep 0.2; done
SMB_ROOT=$T mvn -B test "$@"
