ENTRY(_start)
SECTIONS
{
    .text 0x10000 : { *(.text) }
    .init_array : { *(.init_array) }
    .data 0x80000 : AT(0x1001c) { *(.data) }
    .bss : { *(.bss) }
    .far 0x90000 : AT(0x20000) { *(.far) }
}
