#!/usr/bin/env bash
# Stand-in for the signing device (identity card / USB token): a SoftHSM2 token that holds a real
# RSA key pair and its certificate, reached through the driver path the settings list for the
# identity card (DISPOSITIVOS_CEDULA=gemalto, GEMALTO_LIN), as the vendor's driver would be.
#
# Usage: stubs/token/prepare.sh DIR [--second]   (as root: the link goes under /usr/lib)
#   DIR       folder for the token (softhsm2.conf and the token files)
#   --second  also puts a second key and certificate on the same token
# Environment: PIN (default 123456), LINK (default /usr/lib/ClassicClient/libgclib.so).
# Then start the program (or the tests) with SOFTHSM2_CONF=DIR/softhsm2.conf.
set -euo pipefail

dir=$(realpath -m "${1:?folder for the token}")
pin=${PIN:-123456}
link=${LINK:-/usr/lib/ClassicClient/libgclib.so}
lib=$(ls /usr/lib/softhsm/libsofthsm2.so /usr/lib/*/softhsm/libsofthsm2.so 2>/dev/null | head -1)

rm -rf "$dir" && mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label "Cedula" --pin "$pin" --so-pin 12345678 >/dev/null

# one key pair and certificate: id, subject
certificado() {
    openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "$2" \
        -keyout "$dir/key$1.pem" -out "$dir/cert$1.pem" 2>/dev/null
    openssl pkcs8 -topk8 -nocrypt -in "$dir/key$1.pem" -outform DER -out "$dir/key$1.der"
    openssl x509 -in "$dir/cert$1.pem" -outform DER -out "$dir/cert$1.der"
    pkcs11-tool --module "$lib" --login --pin "$pin" --write-object "$dir/key$1.der" --type privkey --id "$1" --label "firma$1" >/dev/null
    pkcs11-tool --module "$lib" --login --pin "$pin" --write-object "$dir/cert$1.der" --type cert --id "$1" --label "firma$1" >/dev/null
}
certificado 01 "/C=UY/serialNumber=DNI12345678/CN=Juan Perez"
if [ "${2:-}" = "--second" ]; then
    certificado 02 "/C=UY/serialNumber=DNI87654321/CN=Maria Gomez"
fi

mkdir -p "$(dirname "$link")"
ln -sf "$lib" "$link"
echo "SOFTHSM2_CONF=$SOFTHSM2_CONF"
