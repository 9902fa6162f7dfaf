# Test fixtures, built on an AArch64 machine from this file and firmware.ld:
#   as -o firmware.o firmware.s && ld -n -T firmware.ld -o firmware.elf firmware.o
#   as --defsym WITH_INIT_ARRAY=1 -o init.o firmware.s && ld -n -T firmware.ld -o init-array.elf init.o
        .section .text, "ax"
        .global _start
_start:
        .ascii  "TEXT0123"
Bar_java_local:
        .ascii  "text"
        .section .data, "aw"
        .global ON_counter
ON_counter:
        .ascii  "DATA"
        .section .far, "aw"
        .global Foo_java_main
Foo_java_main:
        .ascii  "FAR!"
        .section .bss, "aw", %nobits
        .skip   64
        .section .debug.soar, ""
        .ascii  "SOAR debug data"
        .ifdef  WITH_INIT_ARRAY
        .section .init_array, "aw", %init_array
        .quad   _start
        .endif
